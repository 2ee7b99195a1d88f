package com.example.magictree

import android.opengl.GLES20
import android.opengl.GLES30
import java.nio.Buffer
import java.nio.FloatBuffer
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.shadows.ShadowGLES20

/** One GL draw call: the vertex array bound, the vertex or index count and the instance count. */
data class GlDraw(val vao: Int, val count: Int, val instances: Int)

/**
 * Test-only shadows of GLES20 and GLES30 that record the draw calls of the current frame, since
 * Robolectric's GL calls draw nothing. glClear starts a new frame; vertex arrays are numbered from 1
 * in the order they are generated.
 */
@Implements(GLES20::class)
class RecordingGLES20 : ShadowGLES20() {
    companion object {
        val frame = mutableListOf<GlDraw>()
        var vertexArrays = 0
        var boundVertexArray = 0
        /** The last data uploaded with glBufferData while each vertex array was bound. */
        val uploads = mutableMapOf<Int, Buffer>()
        /** Every glBufferData upload since the frame began, in order. */
        val bufferData = mutableListOf<Buffer>()

        @JvmStatic @Implementation
        fun glClear(mask: Int) { frame.clear(); bufferData.clear() }

        @JvmStatic @Implementation
        fun glBufferData(target: Int, size: Int, data: Buffer?, usage: Int) {
            if (data != null) { uploads[boundVertexArray] = data; bufferData.add(data) }
        }

        @JvmStatic @Implementation
        fun glDrawArrays(mode: Int, first: Int, count: Int) { frame.add(GlDraw(boundVertexArray, count, 1)) }

        @JvmStatic @Implementation
        fun glDrawElements(mode: Int, count: Int, type: Int, offset: Int) { frame.add(GlDraw(boundVertexArray, count, 1)) }
    }
}

@Implements(GLES30::class)
class RecordingGLES30 {
    companion object {
        @JvmStatic @Implementation
        fun glGenVertexArrays(n: Int, arrays: IntArray, offset: Int) {
            for (i in 0 until n) arrays[offset + i] = ++RecordingGLES20.vertexArrays
        }

        @JvmStatic @Implementation
        fun glBindVertexArray(array: Int) { RecordingGLES20.boundVertexArray = array }

        @JvmStatic @Implementation
        fun glDrawElementsInstanced(mode: Int, count: Int, type: Int, offset: Int, instances: Int) {
            RecordingGLES20.frame.add(GlDraw(RecordingGLES20.boundVertexArray, count, instances))
        }
    }
}

/** The parts of the scene in the order MagicTreeRenderer.onSurfaceCreated initialises them. */
private val PARTS = listOf("branches", "foliage", "grass", "qrBlocks", "rain", "butterflies", "fallingLeaves", "ground")

/** Runs the renderer's surface callbacks as the GL thread does when the surface appears. */
fun MagicTreeRenderer.startSurface() {
    RecordingGLES20.vertexArrays = 0
    onSurfaceCreated(null, null)
    onSurfaceChanged(null, 1080, 1600)
}

/** Draws one frame and returns what it drew, each draw named by the part of the scene that issued it. */
fun MagicTreeRenderer.drawFrame(): Map<String, GlDraw> {
    onDrawFrame(null)
    return RecordingGLES20.frame.associateBy { PARTS[it.vao - 1] }
}

/** The leaves the foliage last uploaded: 12 floats each, start, target, 3D colour and QR colour. */
fun leaves(): FloatBuffer = RecordingGLES20.uploads[PARTS.indexOf("foliage") + 1] as FloatBuffer

fun darkModules(text: String) = QrMatrix.build(text).sumOf { row -> row.count { it } }
