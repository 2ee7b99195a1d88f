/*
 * Draws a set of falling leaves as instanced copies of one small flat mesh. init builds the shared
 * leaf mesh and a vertex array whose per-instance attributes come from a separate buffer: a 4x4
 * model matrix plus an RGB color, 19 floats per leaf. upload seeds per-leaf position, motion and
 * color arrays around the supplied tip points, and update moves leaves down each frame, re-seeding
 * those that sink too low. draw turns that state plus time into one matrix per leaf, refills the
 * instance buffer and issues a single instanced draw. init must run on a GL context before draw,
 * and upload must run before update or draw has anything to show.
 */
package com.example.magictree

import android.opengl.GLES30
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.PI
import kotlin.math.cos
import kotlin.math.sin

class FallingLeavesRenderer {
    private var prog: ShaderProgram? = null
    private var vao: Int = 0
    private var vbo: Int = 0
    private var ibo: Int = 0
    /**
     * Per-instance buffer that is refilled on every draw; init fixes its layout as 19 floats per
     * leaf, the 16 matrix floats first and then 3 color floats.
     */
    private var instVbo: Int = 0

    private var indexCount: Int = 0

    /**
     * aModel is a mat4 attribute, so it takes locations 1 through 4 and aColor starts at 5; init's
     * attribute setup relies on this numbering.
     */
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

    // Flat leaf mesh: a center vertex fanned out to an eight-point outline
    private val leafVerts = floatArrayOf(
        0f, 0f, 0f,       // center
        0f, 0f, 0.35f,    // front
        0.15f, 0f, 0.15f,
        0.20f, 0f, -0.10f,
        0.05f, 0f, -0.30f,
        0f, 0f, -0.35f,   // back
        -0.05f, 0f, -0.30f,
        -0.20f, 0f, -0.10f,
        -0.15f, 0f, 0.15f
    )

    /**
     * Eight triangles share vertex 0, each joining two neighbouring outline vertices, and the last
     * one closes the loop back to vertex 1, giving 24 indices.
     */
    private val leafIdx = shortArrayOf(
        0,1,2,
        0,2,3,
        0,3,4,
        0,4,5,
        0,5,6,
        0,6,7,
        0,7,8,
        0,8,1
    )

    /**
     * Number of live leaves; it stays 0 until upload succeeds, and update and draw do nothing
     * while it is 0.
     */
    private var count: Int = 0
    /**
     * Packed xyz triples of spawn points; tipsCount counts triples, not floats.
     */
    private var tips = FloatArray(0)
    private var tipsCount: Int = 0

    // Leaf state (simple CPU sim)
    private var x = FloatArray(0)
    private var y = FloatArray(0)
    private var z = FloatArray(0)
    private var speed = FloatArray(0)
    private var swingAmp = FloatArray(0)
    private var swingSpeed = FloatArray(0)
    private var phase = FloatArray(0)
    private var rotSpeed = FloatArray(0)
    private var leafScale = FloatArray(0)
    /**
     * Three floats per leaf, so it is n*3 long while the other state arrays are n long.
     */
    private var color = FloatArray(0)

    fun init() {
        prog = ShaderProgram(vert, frag)

        val ids = IntArray(1)
        GLES30.glGenVertexArrays(1, ids, 0)
        vao = ids[0]

        val bufs = IntArray(2)
        GLES30.glGenBuffers(2, bufs, 0)
        vbo = bufs[0]
        ibo = bufs[1]

        GLES30.glBindVertexArray(vao)

        // VBO
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        // GL reads from a direct buffer in native byte order; its size is in bytes, so 27 floats
        // take 108.
        val vb: FloatBuffer = ByteBuffer.allocateDirect(leafVerts.size * 4)
            .order(ByteOrder.nativeOrder())
            .asFloatBuffer()
        vb.put(leafVerts)
        vb.position(0)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, leafVerts.size * 4, vb, GLES30.GL_STATIC_DRAW)
        // Attribute 0 reads 3 tightly packed floats per vertex (a 12-byte stride) from the bound
        // VBO, and because the VAO is bound this setup is recorded in it.
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 3 * 4, 0)
        GLES30.glEnableVertexAttribArray(0)

        // IBO
        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, ibo)
        val ib: ShortBuffer = ByteBuffer.allocateDirect(leafIdx.size * 2)
            .order(ByteOrder.nativeOrder())
            .asShortBuffer()
        ib.put(leafIdx)
        ib.position(0)
        // The element buffer binding is stored in the bound VAO, so draw only has to bind the VAO;
        // 24 shorts make 48 bytes.
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, leafIdx.size * 2, ib, GLES30.GL_STATIC_DRAW)
        indexCount = leafIdx.size

        // instance buffer
        val inst = IntArray(1)
        GLES30.glGenBuffers(1, inst, 0)
        instVbo = inst[0]
        // The instance buffer is bound with no data yet; the pointers below only record offsets
        // into it, and draw fills it later with glBufferData.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instVbo)

        // mat4 at location 1..4
        val stride = (16 + 3) * 4
        for (i in 0 until 4) {
            val loc = 1 + i
            // Each matrix column is one vec4 attribute, and column i starts i*16 bytes into a
            // 76-byte record, so column 3 is at offset 48; divisor 1 advances these attributes
            // once per instance instead of once per vertex.
            GLES30.glVertexAttribPointer(loc, 4, GLES30.GL_FLOAT, false, stride, i * 4 * 4)
            GLES30.glEnableVertexAttribArray(loc)
            GLES30.glVertexAttribDivisor(loc, 1)
        }
        // aColor
        GLES30.glVertexAttribPointer(5, 3, GLES30.GL_FLOAT, false, stride, 16 * 4)
        GLES30.glEnableVertexAttribArray(5)
        GLES30.glVertexAttribDivisor(5, 1)

        // Unbinding keeps later buffer or attribute calls elsewhere from changing this VAO.
        GLES30.glBindVertexArray(0)
    }

    /**
     * Replaces all leaf state: n leaves spawn around randomly chosen tips, with motion parameters
     * and a palette color drawn from rng. If n or tipsN is 0, count is left at 0 and the old
     * per-leaf arrays are kept, so nothing is updated or drawn.
     */
    fun upload(tipsArr: FloatArray, tipsN: Int, theme: SeasonTheme, n: Int, rng: Rng) {
        count = n
        tips = tipsArr
        tipsCount = tipsN
        if (n == 0 || tipsN == 0) {
            count = 0
            return
        }

        x = FloatArray(n); y = FloatArray(n); z = FloatArray(n)
        speed = FloatArray(n); swingAmp = FloatArray(n); swingSpeed = FloatArray(n)
        phase = FloatArray(n); rotSpeed = FloatArray(n); leafScale = FloatArray(n)
        color = FloatArray(n * 3)

        // foliage colors
        val palette = theme.foliage.map { Themes.colorToRgb(it) }

        for (i in 0 until n) {
            // The tip index comes from scaling rng.next() by tipsN; with tipsN = 10 and a value of
            // 0.37, t = 3 and the tip is read from floats 9 to 11.
            val t = (rng.next() * tipsN).toInt()
            val px = tips[t*3]
            val py = tips[t*3+1]
            val pz = tips[t*3+2]

            x[i] = px + (rng.next() - 0.5f) * 1.5f
            // The start height lies between the tip height and 0.30: with py = 2.3 and a draw of
            // 0.5, the leaf starts at 2.3 - 0.5*2.0 = 1.3, so leaves are spread along the fall
            // path instead of all starting at the top.
            y[i] = py - rng.next() * (py - 0.30f)
            z[i] = pz + (rng.next() - 0.5f) * 1.5f

            speed[i] = 1.2f + rng.next() * 1.2f
            swingAmp[i] = 0.4f + rng.next() * 0.7f
            swingSpeed[i] = 1.0f + rng.next() * 1.6f
            phase[i] = rng.next() * PI.toFloat() * 2f
            // Signed spin rate centred on zero, so leaves tumble in both directions.
            rotSpeed[i] = (rng.next() - 0.5f) * 2.5f
            leafScale[i] = 1.0f + rng.next() * 0.7f

            // The palette index is picked by scaling rng.next() by the palette size, the same way
            // as the tip choice.
            val c = palette[(rng.next() * palette.size).toInt()]
            color[i*3] = c[0]; color[i*3+1] = c[1]; color[i*3+2] = c[2]
        }
    }

    /**
     * Lowers each leaf by speed*dt, so at speed 2.0 and dt 0.016 it drops 0.032 per frame; sway
     * and spin are not stored here but computed from time in draw.
     */
    fun update(dt: Float, uTime: Float) {
        for (i in 0 until count) {
            // falling
            y[i] -= speed[i] * dt
            // simple respawn if too low
            if (y[i] < 0.15f && tipsCount > 0) {
                // Respawn uses Math.random rather than rng and scatters up to ±0.75 around a
                // random tip on all three axes, height included.
                val t = (Math.random() * tipsCount).toInt()
                x[i] = tips[t*3] + (Math.random().toFloat() - 0.5f) * 1.5f
                y[i] = tips[t*3+1] + (Math.random().toFloat() - 0.5f) * 1.5f
                z[i] = tips[t*3+2] + (Math.random().toFloat() - 0.5f) * 1.5f
            }
        }
    }

    /**
     * Builds one 19-float record per leaf from its state and uTime, uploads all of them and draws
     * every leaf in one instanced call; the record arrays are allocated anew on each call.
     */
    fun draw(viewProj: FloatArray, uTime: Float) {
        if (count == 0) return
        val instData = FloatArray(count * (16 + 3))
        val tmp = FloatArray(16)

        for (i in 0 until count) {
            // Sway on x and z uses sine and cosine at different rates, with z at 0.7 times the
            // speed and 0.6 times the amplitude, so the offset traces a loop rather than a line.
            val swing = (sin((swingSpeed[i] * uTime + phase[i]).toDouble()) * swingAmp[i]).toFloat()
            val swingZ = (cos((swingSpeed[i] * uTime * 0.7f + phase[i]).toDouble()) * swingAmp[i] * 0.6f).toFloat()

            val px = x[i] + swing
            val py = y[i]
            val pz = z[i] + swingZ

            // Each call multiplies on the right, so the mesh is scaled first, then rotated, then
            // moved to its position.
            Matrix.setIdentityM(tmp, 0)
            Matrix.translateM(tmp, 0, px, py, pz)

            // rotate + tumble
            Matrix.rotateM(tmp, 0, Math.toDegrees((rotSpeed[i] * uTime + phase[i]).toDouble()).toFloat(), 1f, 0f, 0f)
            Matrix.rotateM(tmp, 0, Math.toDegrees((rotSpeed[i] * uTime * 0.7f).toDouble()).toFloat(), 0f, 1f, 0f)
            // The z tilt follows the same sine as the x sway, converted from radians to degrees
            // (at most 57.3) and scaled by 0.9 to about ±51.6 degrees, so the leaf banks in step
            // with its swing.
            Matrix.rotateM(tmp, 0, 0.9f * Math.toDegrees(sin((swingSpeed[i] * uTime + phase[i]).toDouble())).toFloat(), 0f, 0f, 1f)

            Matrix.scaleM(tmp, 0, leafScale[i], leafScale[i], leafScale[i])

            // store mat in big array
            val dstBase = i * (16 + 3)
            // The 16 column-major matrix floats go first in the record, matching the four column
            // attributes set in init.
            System.arraycopy(tmp, 0, instData, dstBase, 16)
            // color
            instData[dstBase + 16] = color[i*3]
            instData[dstBase + 17] = color[i*3+1]
            instData[dstBase + 18] = color[i*3+2]
        }

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instVbo)
        val instBB = ByteBuffer.allocateDirect((count * (16 + 3)) * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        instBB.put(instData)
        instBB.position(0)
        // glBufferData reallocates the buffer every frame with the whole record array;
        // GL_DYNAMIC_DRAW hints that the contents change often.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, instData.size * 4, instBB, GLES30.GL_DYNAMIC_DRAW)

        // If init has not run, prog is null and nothing is drawn, although the instance buffer has
        // already been filled.
        prog?.let { p ->
            p.use()
            GLES30.glUniformMatrix4fv(p.uniform("uViewProj"), 1, false, viewProj, 0)

            GLES30.glBindVertexArray(vao)
            // Draws the 24 shared indices once per leaf, count times; attribute 0 and the index
            // buffer are shared, while attributes 1 to 5 advance per instance.
            GLES30.glDrawElementsInstanced(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_SHORT, 0, count)
            GLES30.glBindVertexArray(0)
        }
    }
}
