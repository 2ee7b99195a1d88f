package com.example.magictree

/**
 * Тема сезона: листва, ствол, земля, цвета QR, акцент и трава.
 */
data class SeasonTheme(
    val name: String,
    val foliage: List<Int>,
    val trunk: Int,
    val ground: Int,
    val qrDark: Int,
    val qrFlat: Int,
    val accent: Int,
    val grass: Int,
    val grassPalette: List<Int>,
)
