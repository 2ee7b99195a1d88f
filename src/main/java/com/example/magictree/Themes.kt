/*
 * Holds the fixed season palettes and turns packed ARGB colour ints into RGB float triples for GL.
 * Each SEASONS entry passes its name, several single colours and colour lists to SeasonTheme by
 * position. TreeBuilder reads the list called foliage from a theme and converts it with colorToRgb
 * and colorToRgbMul.
 */
package com.example.magictree

import android.graphics.Color

object Themes {

    /**
     * There are three entries, built once when Themes is first used. Colour.parseColor accepts
     * #RRGGBB, and each value here becomes an opaque int.
     */
    val SEASONS: List<SeasonTheme> = listOf(
        SeasonTheme(
            "Spring",
            listOf(Color.parseColor("#ffb7c5"), Color.parseColor("#ff9eb5"), Color.parseColor("#ffe0e6")),
            Color.parseColor("#5e3a23"),
            Color.parseColor("#ede9df"),
            Color.parseColor("#9e9e9e"),
            Color.parseColor("#1a1a1a"),
            Color.parseColor("#ffb7c5"),
            Color.parseColor("#6abf69"),
            listOf(Color.parseColor("#6abf69"), Color.parseColor("#8ed48c"), Color.parseColor("#4fa851"))
        ),
        SeasonTheme(
            "Summer",
            listOf(Color.parseColor("#4caf50"), Color.parseColor("#66bb6a"), Color.parseColor("#388e3c")),
            Color.parseColor("#4e342e"),
            Color.parseColor("#ede9df"),
            Color.parseColor("#9e9e9e"),
            Color.parseColor("#1a1a1a"),
            Color.parseColor("#4caf50"),
            Color.parseColor("#4caf50"),
            listOf(Color.parseColor("#4caf50"), Color.parseColor("#66bb6a"), Color.parseColor("#388e3c"))
        ),
        SeasonTheme(
            "Fall",
            listOf(Color.parseColor("#ff9800"), Color.parseColor("#e64a19"), Color.parseColor("#ffc107")),
            Color.parseColor("#3e2723"),
            Color.parseColor("#ede9df"),
            Color.parseColor("#9e9e9e"),
            Color.parseColor("#1a1a1a"),
            Color.parseColor("#ff9800"),
            Color.parseColor("#d4a825"),
            listOf(
                Color.parseColor("#d4a825"), Color.parseColor("#e8c547"),
                Color.parseColor("#a8861a"), Color.parseColor("#c9a94d")
            )
        )
    )

    /**
     * Each 0–255 channel is divided by 255, and alpha is dropped. For example, a channel of 128
     * gives about 0.502 and 255 gives 1.0.
     */
    fun colorToRgb(color: Int): FloatArray =
        floatArrayOf(Color.red(color) / 255f, Color.green(color) / 255f, Color.blue(color) / 255f)

    /**
     * The triple is scaled without clamping. A mul of 0.5 halves each channel, while a mul above 1
     * can push channels past 1.0.
     */
    fun colorToRgbMul(color: Int, mul: Float): FloatArray {
        // The destructuring works because FloatArray has component1 through component3.
        val (r, g, b) = colorToRgb(color)
        return floatArrayOf(r * mul, g * mul, b * mul)
    }
}
