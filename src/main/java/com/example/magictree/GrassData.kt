package com.example.magictree

/**
 * Parallel arrays: instance i uses offset i*16 for matrices and i*3 for colors.
 */
class GrassData(
    val count: Int,
    val startMatrices: FloatArray,  // 4x4 (16 floats) * count
    val targetMatrices: FloatArray, // 4x4 (16 floats) * count
    val colors: FloatArray          // rgb (3 floats) * count
)
