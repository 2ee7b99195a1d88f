/*
 * Checks TreeBuilder on real QR matrices. The tree helper builds the matrix, scales it so the code
 * spans 24 units, and seeds the builder from a hash of the text. The tests then check that the
 * result is deterministic, that leaves land on dark modules and that palette tints follow the
 * stated blend amounts.
 */
package com.example.magictree

import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import kotlin.math.floor

@RunWith(RobolectricTestRunner::class)
class TreeBuilderTest {
    private val spring = Themes.SEASONS[0]

    /**
     * A null colour leaves the theme's own foliage colours in place.
     */
    private fun tree(text: String, color: Int? = null): Pair<Array<BooleanArray>, TreeData> {
        val matrix = QrMatrix.build(text)
        return matrix to TreeBuilder.build(matrix, 24f / matrix.size, spring, color, deriveRng(hashString(text), "tree"))
    }

    @Test
    fun theSameTextGrowsTheSameTreeAndAnotherTextAnotherOne() {
        // The hash of "a" is fixed, so any change to hashString fails here before it changes every
        // tree.
        assertEquals(0xe40c292cL, hashString("a"))
        val a = tree("abc").second
        assertArrayEquals(a.leafStart, tree("abc").second.leafStart, 0f)
        assertArrayEquals(a.branchData, tree("abc").second.branchData, 0f)
        // One changed character must change where the leaves start.
        assertFalse(a.leafStart.contentEquals(tree("abd").second.leafStart))
    }

    @Test
    fun everyLeafLandsFlatOnADarkModule() {
        val (matrix, data) = tree("https://magictree.example")
        val unit = 24f / matrix.size
        for (i in 0 until data.leafCount) {
            // Every leaf ends at height 0.1 above the ground.
            assertEquals(0.1f, data.leafTarget[i * 3 + 1])
            // World x is turned back into a module column: for size 25, unit is 0.96, so x =
            // −11.52 gives −12 + 12.5 = 0.5 and column 0.
            val col = floor(data.leafTarget[i * 3] / unit + matrix.size / 2f).toInt()
            val row = floor(data.leafTarget[i * 3 + 2] / unit + matrix.size / 2f).toInt()
            assertTrue(matrix[row][col])
        }
    }

    @Test
    fun aPaletteColourTintsLeaves80PercentIn3DAnd40PercentInTheFlatCode() {
        val red = 0xFFEF5350.toInt()
        val target = Themes.colorToRgb(red)
        // Moves colour c toward red by fraction t.
        fun blend(c: FloatArray, t: Float) = List(3) { c[it] + (target[it] - c[it]) * t }
        val in3D = spring.foliage.map { blend(Themes.colorToRgb(it), 0.8f) }
        // The flat QR colour starts from the foliage colour at half brightness and moves only 40%
        // toward red, while the 3D colour moves 80%.
        val flat = spring.foliage.map { blend(Themes.colorToRgbMul(it, 0.5f), 0.4f) }
        val data = tree("abc", red).second
        for (i in 0 until 1000) {
            assertTrue(data.leafColor3D.slice(i * 3 until i * 3 + 3) in in3D)
            assertTrue(data.leafColorQR.slice(i * 3 until i * 3 + 3) in flat)
        }
    }
}
