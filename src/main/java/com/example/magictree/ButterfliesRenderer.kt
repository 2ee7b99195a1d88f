/*
 * Animates a flock of flat butterflies around the tree with instanced draws of a single wing mesh.
 * init uploads the wing fan and configures per-instance matrix and colour attributes. upload picks
 * each butterfly's orbit, speeds, phase and palette colour from an Rng. draw rebuilds two
 * instances per butterfly (one per wing) from the current time, refills the instance buffer and
 * draws them all at once. init needs a current GLES 3.0 context and must come before draw, and
 * draw returns at once until upload has set a non-zero count.
 */
package com.example.magictree

import android.opengl.GLES30
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

/**
 * Keeps per-butterfly parameters in parallel arrays indexed by butterfly number; colours use three
 * consecutive entries per butterfly.
 */
class ButterfliesRenderer {

    private var prog: ShaderProgram? = null
    private var vao = 0
    private var vbo = 0
    private var instVbo = 0
    /**
     * Number of butterflies set by upload; each one is drawn as two wing instances.
     */
    private var count = 0

    // per-butterfly fixed params
    private var angles    = FloatArray(0)
    private var radii     = FloatArray(0)
    private var heights   = FloatArray(0)
    private var speeds    = FloatArray(0)
    private var flapSpeeds = FloatArray(0)
    private var phases    = FloatArray(0)
    private var colors    = FloatArray(0)  // rgb triples

    // single wing as a triangle fan around the origin (local space);
    // the second wing is a mirrored instance
    private val wingVerts = floatArrayOf(
        0f, 0f, 0f,  0.2f, 0f,  0.1f,  0.5f, 0f, -0.05f,
        0.4f, 0f, -0.3f,  0f, 0f, -0.5f,
        -0.05f, 0f, -0.2f
    )
    /**
     * Four triangles fan out from vertex 0 (the body point) through rim vertices 1 to 5. Every
     * vertex has y = 0, so the wing lies flat in the local XZ plane before any rotation.
     */
    private val wingIdx = shortArrayOf(0,1,2, 0,2,3, 0,3,4, 0,4,5)

    private val vert = """
        #version 300 es
        layout(location=0) in vec3 aPos;
        layout(location=1) in mat4 aModel;
        layout(location=5) in vec3 aColor;
        uniform mat4 uViewProj;
        out vec3 vColor;
        void main() {
            gl_Position = uViewProj * aModel * vec4(aPos, 1.0);
            vColor = aColor;
        }
    """.trimIndent()

    private val frag = """
        #version 300 es
        precision mediump float;
        in vec3 vColor;
        out vec4 fragColor;
        void main() { fragColor = vec4(vColor, 1.0); }
    """.trimIndent()

    fun init() {
        prog = ShaderProgram(vert, frag)
        val tmp = IntArray(1); GLES30.glGenVertexArrays(1, tmp, 0); vao = tmp[0]
        val tmp2 = IntArray(2); GLES30.glGenBuffers(2, tmp2, 0)
        GLES30.glBindVertexArray(vao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, tmp2[0])
        val wb = ByteBuffer.allocateDirect(wingVerts.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        wb.put(wingVerts); wb.position(0)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, wingVerts.size * 4, wb, GLES30.GL_STATIC_DRAW)
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 12, 0)
        GLES30.glEnableVertexAttribArray(0)

        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, tmp2[1])
        val ib = ByteBuffer.allocateDirect(wingIdx.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
        ib.put(wingIdx); ib.position(0)
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, wingIdx.size * 2, ib, GLES30.GL_STATIC_DRAW)

        val tmp3 = IntArray(1); GLES30.glGenBuffers(1, tmp3, 0); instVbo = tmp3[0]
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instVbo)
        // Each instance is 19 floats (76 bytes): matrix columns at locations 1 to 4 (offsets 0,
        // 16, 32 and 48) and colour at location 5 (offset 64). All use divisor 1.
        for (i in 0 until 4) {
            val loc = 1 + i
            GLES30.glVertexAttribPointer(loc, 4, GLES30.GL_FLOAT, false, 76, i * 16)
            GLES30.glEnableVertexAttribArray(loc)
            GLES30.glVertexAttribDivisor(loc, 1)
        }
        GLES30.glVertexAttribPointer(5, 3, GLES30.GL_FLOAT, false, 76, 64)
        GLES30.glEnableVertexAttribArray(5)
        GLES30.glVertexAttribDivisor(5, 1)
        GLES30.glBindVertexArray(0)
    }

    fun upload(n: Int, rng: Rng) {
        count = n
        // count is set before the early return, so passing 0 stops draw even though the previous
        // parameter arrays stay allocated.
        if (n == 0) return
        angles     = FloatArray(n); radii   = FloatArray(n); heights   = FloatArray(n)
        speeds     = FloatArray(n); flapSpeeds = FloatArray(n); phases  = FloatArray(n)
        colors     = FloatArray(n * 3)
        val palette = listOf(
            floatArrayOf(0.9f, 0.22f, 0.27f), floatArrayOf(1.0f, 1.0f, 1.0f),
            floatArrayOf(0.16f, 0.44f, 0.86f), floatArrayOf(1.0f, 0.82f, 0.25f),
            floatArrayOf(1.0f, 0.55f, 0.26f), floatArrayOf(1.0f, 0.37f, 0.63f)
        )
        for (i in 0 until n) {
            // Starting angles are spread evenly around the circle: with n = 4 they are 0, π/2, π
            // and 3π/2.
            angles[i] = (i.toFloat() / n.toFloat()) * PI.toFloat() * 2f
            // Each parameter is a base plus rng.next() times a span: radius 3.5 + 3.0·r, height 6
            // + 4·r, orbit speed 0.35 + 0.35·r and flap rate 10 + 6·r, all per unit of uTime.
            radii[i]  = 3.5f + rng.next() * 3.0f
            heights[i] = 6.0f + rng.next() * 4.0f
            speeds[i] = 0.35f + rng.next() * 0.35f
            flapSpeeds[i] = 10f + rng.next() * 6f
            phases[i] = rng.next() * PI.toFloat() * 2f
            // Multiplies rng.next() by the palette size (six) and truncates it to pick one colour.
            val c = palette[(rng.next() * palette.size).toInt()]
            colors[i * 3] = c[0]; colors[i * 3 + 1] = c[1]; colors[i * 3 + 2] = c[2]
        }
    }

    /**
     * Butterflies circle the tree at their own radius, height and speed,
     * bobbing up and down and flapping their wings with a fast sine.
     * The instance data is rebuilt every frame.
     */
    fun draw(viewProj: FloatArray, uTime: Float, scale: Float) {
        if (count == 0) return
        val n = count
        // Wing 0 of butterfly i starts at float offset 38i and wing 1 at 38i + 19.
        val data = FloatArray(n * 38) // 2 wings × 19 floats each
        val tmp = FloatArray(16)
        for (i in 0 until n) {
            // Example: start angle 0, speed 0.5 and uTime 2 give ang = 1 rad, which puts the body
            // at (cos 1·radius, y, sin 1·radius).
            val ang = angles[i] + uTime * speeds[i]
            val rx = cos(ang) * radii[i]
            val rz = sin(ang) * radii[i]
            // Bobs 0.7 above and below the chosen height. The per-butterfly phase offsets each
            // butterfly so they do not all bob in step.
            val ry = heights[i] + sin(uTime * 0.9f + phases[i]) * 0.7f
            // yaw follows the orbit angle
            val headingYaw = Math.toDegrees((-ang).toDouble()).toFloat()
            // The flap angle swings between -1.1 and +1.1 radians, about ±63°, about local Z.
            val flap = sin((uTime * flapSpeeds[i]).toDouble()) * 1.1f  // radians
            // wing 0
            Matrix.setIdentityM(tmp, 0)
            Matrix.translateM(tmp, 0, rx, ry, rz)
            Matrix.rotateM(tmp, 0, headingYaw, 0f, 1f, 0f)
            // With the order translate, yaw, flap, scale, each vertex is scaled first, then
            // flapped about the body's Z axis, then turned to its heading, then moved to its orbit
            // position.
            Matrix.rotateM(tmp, 0, Math.toDegrees(flap).toFloat(), 0f, 0f, 1f)
            Matrix.scaleM(tmp, 0, scale, scale, scale)
            System.arraycopy(tmp, 0, data, i * 2 * 19, 16)
            data[i * 2 * 19 + 16] = colors[i * 3]
            data[i * 2 * 19 + 17] = colors[i * 3 + 1]
            data[i * 2 * 19 + 18] = colors[i * 3 + 2]
            // wing 1: mirror
            Matrix.setIdentityM(tmp, 0)
            Matrix.translateM(tmp, 0, rx, ry, rz)
            // The 180-degree turn about Y points this copy to the other side of the body; the same
            // flap angle then lifts both wing tips together.
            Matrix.rotateM(tmp, 0, headingYaw + 180f, 0f, 1f, 0f)
            Matrix.rotateM(tmp, 0, Math.toDegrees(flap).toFloat(), 0f, 0f, 1f)
            Matrix.scaleM(tmp, 0, scale, scale, scale)
            System.arraycopy(tmp, 0, data, (i * 2 + 1) * 19, 16)
            data[(i * 2 + 1) * 19 + 16] = colors[i * 3]
            data[(i * 2 + 1) * 19 + 17] = colors[i * 3 + 1]
            data[(i * 2 + 1) * 19 + 18] = colors[i * 3 + 2]
        }
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instVbo)
        val bytes = data.size * 4
        val fb = ByteBuffer.allocateDirect(bytes).order(ByteOrder.nativeOrder()).asFloatBuffer()
        fb.put(data); fb.position(0)
        // Respecifies the whole buffer every frame with GL_DYNAMIC_DRAW, sized to the current 2n
        // instances.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, bytes, fb, GLES30.GL_DYNAMIC_DRAW)
        prog?.let {
            it.use()
            GLES30.glUniformMatrix4fv(it.uniform("uViewProj"), 1, false, viewProj, 0)
            GLES30.glBindVertexArray(vao)
            // Draws the 12 wing indices once per instance, 2n instances in all.
            GLES30.glDrawElementsInstanced(GLES30.GL_TRIANGLES, wingIdx.size, GLES30.GL_UNSIGNED_SHORT, 0, n * 2)
            GLES30.glBindVertexArray(0)
        }
    }
}
