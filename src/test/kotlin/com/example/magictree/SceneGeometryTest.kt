/*
 * Runs single scene renderers under the recording GL shadows and reads their buffer uploads back
 * as plain float or short arrays. It checks the transforms and vertex data they produce: a
 * branch's model matrix, the QR block mesh normals and the butterfly wing matrices. Points are
 * moved through an uploaded 4×4 matrix with android.opengl.Matrix.
 */
package com.example.magictree

import android.opengl.Matrix
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNotEquals
import org.junit.Before
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The geometry the scene's renderers hand to GL, read back from their uploads. */
@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGLES20::class, RecordingGLES30::class])
class SceneGeometryTest {
    /**
     * The recorder's upload list is shared across tests and is cleared only by glClear, so each
     * test starts it empty and can find its own uploads at index 0 onward.
     */
    @Before
    fun clearUploads() = RecordingGLES20.bufferData.clear()

    /**
     * Copies upload i by absolute index, without moving the buffer's position.
     */
    private fun floats(i: Int) = (RecordingGLES20.bufferData[i] as FloatBuffer).let { b -> FloatArray(b.capacity()) { b.get(it) } }

    /** Point (x, y, z) moved by the 4×4 matrix that starts at float [at] of [m]. */
    private fun moved(m: FloatArray, at: Int, x: Float, y: Float, z: Float) =
        FloatArray(4).also { Matrix.multiplyMV(it, 0, m, at, floatArrayOf(x, y, z, 1f), 0) }.copyOf(3)

    @Test
    fun aLeaningBranchReachesFromItsStartToItsEnd() {
        // One branch running from the origin to (3, 4, 0), five units long and leaning.
        val tree = TreeData(floatArrayOf(0f, 0f, 0f, 3f, 4f, 0f, 0.2f), 1, FloatArray(0), FloatArray(0), FloatArray(0), FloatArray(0), 0, FloatArray(0), 0)
        BranchRenderer().upload(tree, Themes.SEASONS[0])
        val model = floats(0)
        // The model matrix must carry the unit segment's ends, y = −0.5 and y = 0.5, onto the
        // branch's start and end.
        assertArrayEquals(floatArrayOf(0f, 0f, 0f), moved(model, 0, 0f, -0.5f, 0f), 1e-4f)
        assertArrayEquals(floatArrayOf(3f, 4f, 0f), moved(model, 0, 0f, 0.5f, 0f), 1e-4f)
    }

    @Test
    fun everyFaceOfAQrBlockCarriesItsOwnOutwardNormal() {
        QrBlocksRenderer().init()
        // Vertices are 6 floats each, position then normal, so index k starts at float k × 6.
        val v = floats(0)
        val idx = RecordingGLES20.bufferData[1] as ShortBuffer
        for (t in 0 until idx.capacity() / 3) {
            val (a, b, c) = List(3) { idx.get(t * 3 + it) * 6 }
            val e1 = FloatArray(3) { v[b + it] - v[a + it] }
            val e2 = FloatArray(3) { v[c + it] - v[a + it] }
            // The cross product of the two edges gives the triangle's face normal, following its
            // winding order.
            val n = floatArrayOf(e1[1] * e2[2] - e1[2] * e2[1], e1[2] * e2[0] - e1[0] * e2[2], e1[0] * e2[1] - e1[1] * e2[0])
            val len = Matrix.length(n[0], n[1], n[2])
            // Each corner's stored normal must equal the unit face normal, so no corner is shared
            // by faces that point different ways.
            for (corner in listOf(a, b, c)) {
                assertArrayEquals(FloatArray(3) { n[it] / len }, v.copyOfRange(corner + 3, corner + 6), 1e-5f)
            }
        }
    }

    @Test
    fun bothWingsOfAButterflyRiseAndFallTogether() {
        // One butterfly is uploaded and drawn once, so its wing matrices are in the first upload.
        ButterfliesRenderer().apply { upload(1, Rng(7)); draw(FloatArray(16), 0.05f, 1f) }
        val wings = floats(0)
        val body = moved(wings, 0, 0f, 0f, 0f)
        val tip0 = moved(wings, 0, 0.5f, 0f, -0.05f)
        // The second wing's matrix starts at float 19 of the same upload.
        val tip1 = moved(wings, 19, 0.5f, 0f, -0.05f)
        // The wing tip must sit more than 0.1 above or below the body, so the wing is out of the
        // flat pose, and both tips must be at the same height.
        assertNotEquals(body[1], tip0[1], 0.1f)
        assertEquals(tip0[1], tip1[1], 1e-4f)
    }
}
