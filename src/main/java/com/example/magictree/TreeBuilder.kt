/*
 * Builds a procedural tree and its leaf particles: each leaf gets a 3D start position and colour,
 * plus a flat target position and colour on a QR-style matrix. A recursive local function, grow,
 * lays out branch segments and end tips, which are then flattened into float arrays. Most leaves
 * are scattered along random segments and the rest around tips, with colours taken from the
 * theme's foliage. Every leaf is then assigned, in turn, to a dark matrix cell at height 0.1 with
 * a darker colour. All randomness is drawn from the passed rng.
 */
package com.example.magictree

import kotlin.math.pow
import kotlin.math.sqrt

object TreeBuilder {

    /**
     * Every leaf array has LEAF_COUNT * 3 floats.
     */
    private const val LEAF_COUNT = 150_000
    private const val MAX_RADIUS = 9.0f

    /**
     * The matrix must be square with rows at least size long, and theme.foliage must not be empty,
     * because rangeInt(0, size) and qrColors[0] index into it.
     */
    fun build(
        matrix: Array<BooleanArray>,
        unit: Float,
        theme: SeasonTheme,
        overrideColor: Int?,
        rng: Rng
    ): TreeData {
        data class QrTarget(val x: Float, val z: Float, val color: FloatArray)

        fun grow(
            segs: ArrayList<FloatArray>, tips: ArrayList<FloatArray>,
            rng: Rng,
            x: Float, y: Float, z: Float,
            dx: Float, dy: Float, dz: Float,
            length: Float, radius: Float, depth: Int
        ) {
            val end = floatArrayOf(x + dx * length, y + dy * length, z + dz * length)
            /**
             * Each segment is stored as start xyz, end xyz and radius, which is the 7-float layout
             * copied into branchData.
             */
            segs.add(floatArrayOf(x, y, z, end[0], end[1], end[2], radius))

            if (depth == 0) {
                tips.add(end)
                return
            }
            /**
             * Starting from depth 7, depths 7, 6 and 5 branch three ways and lower depths two
             * ways. That gives 1+3+9+27+54+108+216+432 = 850 segments and 432 tips.
             */
            val nChildren = if (depth > 4) 3 else 2
            repeat(nChildren) {
                val spread = 1.8f
                val rawX = dx + (rng.next() - 0.5f) * spread
                val rawZ = dz + (rng.next() - 0.5f) * spread
                // Only children spawned at depths 7 and 6 gain 0.55–0.9 of upward pull. All later
                // children lose 0.35–0.7, so the outer branches droop.
                val rawY = if (depth > 5) dy + (rng.next() * 0.35f + 0.55f) else dy - (rng.next() * 0.35f + 0.35f)
                val mag = sqrt(rawX * rawX + rawY * rawY + rawZ * rawZ)
                var dir = Triple(rawX / mag, rawY / mag, rawZ / mag)
                val nextLen = length * 0.80f
                // Length shrinks by 0.8 per level, from 6.5 down to about 1.36 at depth 0. Radius
                // halves per level but never drops below 0.015.
                val nextRad = maxOf(0.015f, radius * 0.5f)
                // Horizontal radius cap: a branch reaching too far out is turned back toward the trunk
                val lookX = end[0] + dir.first * length * 0.75f
                val lookZ = end[2] + dir.third * length * 0.75f
                val radXZ = sqrt(lookX * lookX + lookZ * lookZ)
                if (radXZ > MAX_RADIUS) {
                    // The horizontal part is reversed and halved while y is kept, then the vector
                    // is renormalised. For example, (0.8, 0.6, 0) becomes (-0.4, 0.6, 0), and
                    // dividing by 0.721 gives about (-0.555, 0.832, 0).
                    val pullX = dir.first * -0.5f
                    val pullZ = dir.third * -0.5f
                    val na = sqrt(pullX * pullX + dir.second * dir.second + pullZ * pullZ)
                    dir = Triple(pullX / na, dir.second / na, pullZ / na)
                }
                grow(segs, tips, rng, end[0], end[1], end[2], dir.first, dir.second, dir.third, nextLen, nextRad, depth - 1)
            }
        }

        val size = matrix.size
        val half = size.toFloat() / 2f

        // --- Branch structure ---
        val branches = ArrayList<FloatArray>()
        val tipsList = ArrayList<FloatArray>()
        // The trunk starts at the origin pointing straight up, with length 6.5, radius 0.6 and
        // depth 7.
        grow(branches, tipsList, rng, 0f, 0f, 0f, 0f, 1f, 0f, 6.5f, 0.6f, 7)

        val branchData = FloatArray(branches.size * 7)
        branches.forEachIndexed { i, b -> System.arraycopy(b, 0, branchData, i * 7, 7) }
        val tips = FloatArray(tipsList.size * 3)
        tipsList.forEachIndexed { i, t ->
            tips[i * 3] = t[0]; tips[i * 3 + 1] = t[1]; tips[i * 3 + 2] = t[2]
        }

        // --- Leaf sampling & coloring ---
        val leafStart = FloatArray(LEAF_COUNT * 3)
        val leafTarget = FloatArray(LEAF_COUNT * 3)
        val leaf3D = FloatArray(LEAF_COUNT * 3)
        val leafQR = FloatArray(LEAF_COUNT * 3)

        val seasonColors = theme.foliage.map { Themes.colorToRgb(it) }
        val overrideRgb = overrideColor?.let { Themes.colorToRgb(it) }
        val branchPct = 0.85f
        val branchBias = 0.6

        // This is 127,500 branch leaves, leaving 22,500 leaves for the tips.
        val weightedIdx = (LEAF_COUNT * branchPct).toInt()
        var i = 0

        // Branch-biased leaves
        while (i < weightedIdx) {
            val seg = branches[rng.rangeInt(0, branches.size)]
            // Raising a uniform value to the power 0.6 pushes t toward the segment's end: 0.5
            // becomes about 0.66.
            val t = rng.next().toDouble().pow(branchBias).toFloat()
            val leafX = seg[0] + (seg[3] - seg[0]) * t + (rng.next() - 0.5f) * 1.5f
            val leafY = seg[1] + (seg[4] - seg[1]) * t + (rng.next() - 0.5f) * 1.5f
            val leafZ = seg[2] + (seg[5] - seg[2]) * t + (rng.next() - 0.5f) * 1.5f
            leafStart[i * 3] = leafX; leafStart[i * 3 + 1] = leafY; leafStart[i * 3 + 2] = leafZ

            var col = seasonColors[rng.rangeInt(0, seasonColors.size)]
            // The override pulls each colour 80% of the way from the season colour toward the
            // override.
            if (overrideRgb != null) {
                col = floatArrayOf(
                    col[0] + (overrideRgb[0] - col[0]) * 0.8f,
                    col[1] + (overrideRgb[1] - col[1]) * 0.8f,
                    col[2] + (overrideRgb[2] - col[2]) * 0.8f
                )
            }
            leaf3D[i * 3] = col[0]; leaf3D[i * 3 + 1] = col[1]; leaf3D[i * 3 + 2] = col[2]

            i++
        }
        // Tip-based leaves
        while (i < LEAF_COUNT) {
            val tip = tipsList[rng.rangeInt(0, tipsList.size)]
            // Tip leaves spread ±1.75 per axis, a wider cloud than the ±0.75 used along branches.
            leafStart[i * 3] = tip[0] + (rng.next() - 0.5f) * 3.5f
            leafStart[i * 3 + 1] = tip[1] + (rng.next() - 0.5f) * 3.5f
            leafStart[i * 3 + 2] = tip[2] + (rng.next() - 0.5f) * 3.5f

            var col = seasonColors[rng.rangeInt(0, seasonColors.size)]
            if (overrideRgb != null) {
                col = floatArrayOf(
                    col[0] + (overrideRgb[0] - col[0]) * 0.8f,
                    col[1] + (overrideRgb[1] - col[1]) * 0.8f,
                    col[2] + (overrideRgb[2] - col[2]) * 0.8f
                )
            }
            leaf3D[i * 3] = col[0]; leaf3D[i * 3 + 1] = col[1]; leaf3D[i * 3 + 2] = col[2]

            i++
        }

        // --- QR mapping ---
        val qrDim = 0.34f
        // This is the radius of the disc that dark cells must fall inside. With size 25 and unit
        // 1, it is 8.5 against a half-width of 12.5, so corner cells are skipped.
        val treeRadius = size * unit * qrDim

        // QR colours are the foliage colours at half brightness. An override closes 40% of the
        // remaining gap instead of 80%.
        val qrColors = theme.foliage.map { c ->
            val base = Themes.colorToRgbMul(c, 0.5f)
            if (overrideRgb != null) {
                floatArrayOf(
                    base[0] + (overrideRgb[0] - base[0]) * 0.8f * 0.5f,
                    base[1] + (overrideRgb[1] - base[1]) * 0.8f * 0.5f,
                    base[2] + (overrideRgb[2] - base[2]) * 0.8f * 0.5f
                )
            } else base
        }

        val qrPoints = ArrayList<QrTarget>()
        for (row in 0 until size) for (col in 0 until size) {
            if (!matrix[row][col]) continue
            // Cell centres are placed symmetrically around the origin. With size 25, column 0 maps
            // to -12 * unit and column 24 to +12 * unit.
            val px = (col - half + 0.5f) * unit
            val pz = (row - half + 0.5f) * unit
            val r = sqrt(px * px + pz * pz)
            if (r <= treeRadius) {
                val c = qrColors[rng.rangeInt(0, qrColors.size)]
                qrPoints.add(QrTarget(px, pz, c))
            }
        }
        // If no dark cell lies inside the disc, every dark cell is used instead, all with the
        // first QR colour.
        if (qrPoints.isEmpty()) {
            for (row in 0 until size) for (col in 0 until size) {
                if (!matrix[row][col]) continue
                val px = (col - half + 0.5f) * unit
                val pz = (row - half + 0.5f) * unit
                qrPoints.add(QrTarget(px, pz, qrColors[0]))
            }
        }

        for (n in 0 until LEAF_COUNT) {
            // Leaves are dealt round-robin, so the cell counts differ by at most one. For example,
            // 400 cells get 375 leaves each.
            val tgt = qrPoints[n % qrPoints.size]
            // The jitter is ±0.35 unit, which keeps each leaf within its own cell.
            leafTarget[n * 3] = tgt.x + (rng.next() - 0.5f) * unit * 0.7f
            leafTarget[n * 3 + 1] = 0.1f
            leafTarget[n * 3 + 2] = tgt.z + (rng.next() - 0.5f) * unit * 0.7f
            leafQR[n * 3] = tgt.color[0]; leafQR[n * 3 + 1] = tgt.color[1]; leafQR[n * 3 + 2] = tgt.color[2]
        }

        return TreeData(
            branchData, branches.size,
            leafStart, leafTarget, leaf3D, leafQR, LEAF_COUNT,
            tips, tipsList.size
        )
    }
}
