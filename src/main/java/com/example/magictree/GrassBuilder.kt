/*
 * Builds per-blade start and target transforms plus colors for grass placed on the true cells of a
 * square boolean grid. Only cells farther from the centre than 0.34 of the grid's width are used,
 * or every true cell if none lie that far out. Each chosen cell gets perModule blades with a
 * random offset, tilt, height and turn. The start matrix stands a blade upright, and the target
 * matrix lays it down as a large flat plate turned 45 degrees at the cell centre; matrices pack 16
 * floats each and colors 3 each into the GrassData.
 */
package com.example.magictree

import android.opengl.Matrix

object GrassBuilder {
    fun build(
        matrix: Array<BooleanArray>,
        unit: Float,
        theme: SeasonTheme,
        perModule: Int,
        rng: Rng
    ): GrassData {
        val size = matrix.size
        val half = size / 2f
        val crown = size * unit * 0.34f

        data class Mod(val x: Float, val z: Float)
        val modules = ArrayList<Mod>()
        for (zz in 0 until size) for (xx in 0 until size) {
            if (!matrix[zz][xx]) continue
            /**
             * Cell centres are measured from the grid middle: with size 21, half is 10.5, so at
             * unit 1 cell 0 sits at -10.0 and cell 20 at 10.0.
             */
            val wx = (xx - half + 0.5f) * unit
            val wz = (zz - half + 0.5f) * unit
            val r = kotlin.math.sqrt(wx * wx + wz * wz)
            if (r > crown) modules.add(Mod(wx, wz))
        }
        if (modules.isEmpty()) {
            for (zz in 0 until size) for (xx in 0 until size) {
                if (!matrix[zz][xx]) continue
                modules.add(Mod((xx - half + 0.5f)*unit, (zz - half + 0.5f)*unit))
            }
        }

        val total = modules.size * perModule
        val model = FloatArray(total * 16)
        val target = FloatArray(total * 16)
        val col = FloatArray(total * 3)

        val palette = theme.grassPalette.map { Themes.colorToRgb(it) }
        val tmp = FloatArray(16)

        var idx = 0
        for (m in modules) {
            for (k in 0 until perModule) {
                val x0 = m.x + (rng.next() - 0.5f) * unit * 1.1f
                val z0 = m.z + (rng.next() - 0.5f) * unit * 1.1f
                val tiltX = (rng.next() - 0.5f) * 1.0f
                val tiltZ = (rng.next() - 0.5f) * 1.0f
                val height = rng.next() * 0.8f + 0.55f
                val rotY = rng.next() * 360f

                val y0 = height * 0.5f

                Matrix.setIdentityM(tmp, 0)
                Matrix.translateM(tmp, 0, x0, y0, z0)
                // The tilts are in radians, up to ±0.5, and are turned into degrees with 57.29578
                // for rotateM.
                Matrix.rotateM(tmp, 0, tiltX * 57.29578f, 1f, 0f, 0f)
                Matrix.rotateM(tmp, 0, rotY, 0f, 1f, 0f)
                Matrix.rotateM(tmp, 0, tiltZ * 57.29578f, 0f, 0f, 1f)
                Matrix.scaleM(tmp, 0, 1f, height, 1f)
                System.arraycopy(tmp, 0, model, idx * 16, 16)

                // lay flat
                Matrix.setIdentityM(tmp, 0)
                Matrix.translateM(tmp, 0, m.x, 0.07f, m.z)
                Matrix.rotateM(tmp, 0, 45f, 0f, 1f, 0f)
                Matrix.scaleM(tmp, 0, unit * 14.0f, 0.02f, unit * 14.0f)
                System.arraycopy(tmp, 0, target, idx * 16, 16)

                val c = palette[rng.rangeInt(0, palette.size)]
                col[idx*3] = c[0]; col[idx*3+1] = c[1]; col[idx*3+2] = c[2]

                idx++
            }
        }

        return GrassData(total, model, target, col)
    }
}
