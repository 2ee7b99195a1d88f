/*
 * Draws every tree branch in one instanced call. init builds a shared six-sided tube mesh and sets
 * up per-instance attributes; upload turns each branch's endpoints and radius into a model matrix
 * plus a height-shaded colour; draw issues the instanced draw with the caller's view-projection
 * matrix. init must run with a current GLES 3.0 context before upload or draw, because both use
 * the VAO, buffers and program it creates. upload can be called again to replace all instances,
 * and until the first upload instanceCount is zero, so draw renders nothing.
 */
package com.example.magictree

import android.opengl.GLES30
import android.opengl.Matrix
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.PI
import kotlin.math.acos
import kotlin.math.cos
import kotlin.math.sin
import kotlin.math.sqrt

/**
 * Branches are unit cylinders in Y (length 1, radius 1). The per-instance
 * model matrix scales to (radius, length, radius) and rotates so +Y aligns
 * with the branch direction, then translates to the segment midpoint.
 */
class BranchRenderer {

    /**
     * Null until init runs; draw skips all GL work while it is null.
     */
    private var prog: ShaderProgram? = null
    private var vao = 0
    private var vbo = 0
    private var ibo = 0
    private var instanceVbo = 0
    /**
     * Index count of the tube mesh: six sides, each two triangles of three indices, gives 36.
     */
    private var indexCount = 0
    /**
     * Number of branch instances in the instance buffer, set by upload and passed to the instanced
     * draw.
     */
    private var instanceCount = 0

    /**
     * Locations 2 to 5 take the four columns of the instance matrix and location 6 its colour.
     * Normals go through the matrix's upper 3×3 and are renormalised in the fragment shader.
     */
    private val vert = """
        #version 300 es
        layout(location=0) in vec3 aPos;
        layout(location=1) in vec3 aNormal;
        layout(location=2) in mat4 aModel;
        layout(location=6) in vec3 aColor;
        uniform mat4 uViewProj;
        out vec3 vNormal;
        out vec3 vColor;
        void main() {
            vec4 world = aModel * vec4(aPos, 1.0);
            gl_Position = uViewProj * world;
            vNormal = mat3(aModel) * aNormal;
            vColor = aColor;
        }
    """.trimIndent()

    /**
     * Uses a fixed directional light with 0.4 ambient plus up to 0.8 diffuse, so brightness runs
     * from 0.4 to 1.2 times the instance colour.
     */
    private val frag = """
        #version 300 es
        precision mediump float;
        in vec3 vNormal;
        in vec3 vColor;
        out vec4 fragColor;
        void main() {
            vec3 N = normalize(vNormal);
            float diff = max(dot(N, normalize(vec3(0.3, 1.0, 0.5))), 0.0);
            vec3 col = vColor * (0.4 + 0.8 * diff);
            fragColor = vec4(col, 1.0);
        }
    """.trimIndent()

    fun init() {
        prog = ShaderProgram(vert, frag)
        val segs = 6
        val pos = ArrayList<Float>()
        val nrm = ArrayList<Float>()
        // The range 0..segs is inclusive, so there are seven bottom/top pairs (14 vertices), and
        // the last pair repeats the first at angle 2π to close the seam. Each ring point sits at y
        // = -0.5 and y = +0.5, and its outward normal is (x, 0, z).
        for (i in 0..segs) {
            val a = (i.toFloat() / segs) * PI.toFloat() * 2f
            val x = cos(a)
            val z = sin(a)
            pos.add(x); pos.add(-0.5f); pos.add(z); nrm.add(x); nrm.add(0f); nrm.add(z)
            pos.add(x); pos.add( 0.5f); pos.add(z); nrm.add(x); nrm.add(0f); nrm.add(z)
        }
        val indices = ArrayList<Short>()
        // Quad i joins the pair 2i, 2i+1 to the next pair 2i+2, 2i+3. No cap triangles are added,
        // so the tube ends stay open.
        for (i in 0 until segs) {
            val a = (i * 2).toShort()
            val b = (i * 2 + 1).toShort()
            val c = (i * 2 + 2).toShort()
            val d = (i * 2 + 3).toShort()
            indices.add(a); indices.add(b); indices.add(c)
            indices.add(b); indices.add(d); indices.add(c)
        }
        indexCount = indices.size

        val tmp = IntArray(1)
        GLES30.glGenVertexArrays(1, tmp, 0); vao = tmp[0]
        GLES30.glBindVertexArray(vao)

        val tmp2 = IntArray(2); GLES30.glGenBuffers(2, tmp2, 0)
        vbo = tmp2[0]; ibo = tmp2[1]
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        val posF = pos.toFloatArray()
        val nrmF = nrm.toFloatArray()
        // Positions and normals are stored as two back-to-back blocks rather than interleaved. So
        // the normal attribute below starts at byte offset posF.size*4, which is 14×3×4 = 168.
        val all = FloatArray(posF.size + nrmF.size)
        System.arraycopy(posF, 0, all, 0, posF.size)
        System.arraycopy(nrmF, 0, all, posF.size, nrmF.size)
        val vb = makeFb(all)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, vb.capacity() * 4, vb, GLES30.GL_STATIC_DRAW)
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 12, 0)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(1, 3, GLES30.GL_FLOAT, false, 12, posF.size * 4)
        GLES30.glEnableVertexAttribArray(1)

        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, ibo)
        val ib = makeSb(indices.toShortArray())
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, ib.capacity() * 2, ib, GLES30.GL_STATIC_DRAW)

        // instance buffer (filled by upload)
        val tmp3 = IntArray(1); GLES30.glGenBuffers(1, tmp3, 0); instanceVbo = tmp3[0]
        // The instance buffer is bound here only so the attribute pointers record it. It gets no
        // storage until upload calls glBufferData.
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instanceVbo)
        // mat4 (16 floats) + color (3 floats) = 19 floats = 76 bytes
        val stride = 76
        // A mat4 attribute takes four consecutive locations, one vec4 column each, 16 bytes apart.
        // Divisor 1 makes them advance once per instance instead of once per vertex.
        for (i in 0 until 4) {
            val loc = 2 + i
            GLES30.glVertexAttribPointer(loc, 4, GLES30.GL_FLOAT, false, stride, i * 16)
            GLES30.glEnableVertexAttribArray(loc)
            GLES30.glVertexAttribDivisor(loc, 1)
        }
        GLES30.glVertexAttribPointer(6, 3, GLES30.GL_FLOAT, false, stride, 64)
        GLES30.glEnableVertexAttribArray(6)
        GLES30.glVertexAttribDivisor(6, 1)
        GLES30.glBindVertexArray(0)
    }

    /**
     * Reads seven floats per branch from tree.branchData (start xyz, end xyz, radius). It writes
     * 19 floats per instance: 16 for the column-major model matrix and 3 for the colour.
     */
    fun upload(tree: TreeData, theme: SeasonTheme) {
        val n = tree.branchCount
        val floats = n * 19
        val data = FloatArray(floats)
        val tmpModel = FloatArray(16)
        val tmpDir = FloatArray(3)
        val rotation = FloatArray(16)
        val rgb = Themes.colorToRgb(theme.trunk)
        // compute max y for color gradient
        var maxY = 0f
        for (i in 0 until n) {
            val y = tree.branchData[i * 7 + 4]
            if (y > maxY) maxY = y
        }
        for (i in 0 until n) {
            val x0 = tree.branchData[i * 7 + 0]
            val y0 = tree.branchData[i * 7 + 1]
            val z0 = tree.branchData[i * 7 + 2]
            val x1 = tree.branchData[i * 7 + 3]
            val y1 = tree.branchData[i * 7 + 4]
            val z1 = tree.branchData[i * 7 + 5]
            val r  = tree.branchData[i * 7 + 6]
            val mx = (x0 + x1) * 0.5f
            val my = (y0 + y1) * 0.5f
            val mz = (z0 + z1) * 0.5f
            tmpDir[0] = x1 - x0; tmpDir[1] = y1 - y0; tmpDir[2] = z1 - z0
            val len = sqrt(tmpDir[0] * tmpDir[0] + tmpDir[1] * tmpDir[1] + tmpDir[2] * tmpDir[2])
            // Normalises the direction. A near-zero segment gets y set to 1, so no rotation is
            // built, and the later scale by len shrinks it to almost nothing.
            if (len > 1e-4f) { tmpDir[0] /= len; tmpDir[1] /= len; tmpDir[2] /= len } else { tmpDir[1] = 1f }

            Matrix.setIdentityM(rotation, 0)
            // A direction already pointing up within tolerance keeps the identity rotation;
            // otherwise the code rotates by acos(dir.y) about the normalised axis. Example: dir
            // (1,0,0) gives axis (0,0,-1) and 90°, which turns +Y onto +X.
            if (tmpDir[1] < 0.9999f) {
                // axis = cross((0,1,0), dir), which turns +Y toward dir
                val ax = tmpDir[2]; val ay = 0f; val az = -tmpDir[0]
                val angle = Math.toDegrees(acos(tmpDir[1].coerceIn(-1f, 1f).toDouble())).toFloat()
                val axLen = sqrt(ax * ax + ay * ay + az * az)
                if (axLen > 1e-4f) {
                    Matrix.rotateM(rotation, 0, angle, ax / axLen, ay / axLen, az / axLen)
                }
            }
            Matrix.setIdentityM(tmpModel, 0)
            Matrix.translateM(tmpModel, 0, mx, my, mz)
            // The result is T·R. The left operand is cloned because Matrix.multiplyMM's result
            // array must not overlap its inputs. scaleM then post-multiplies S, so each vertex is
            // scaled first, then rotated, then moved to the midpoint.
            Matrix.multiplyMM(tmpModel, 0, tmpModel.clone(), 0, rotation, 0)
            Matrix.scaleM(tmpModel, 0, r, len, r)

            System.arraycopy(tmpModel, 0, data, i * 19, 16)
            // shade color by height
            val h = (y1 / maxY.coerceAtLeast(0.1f)).coerceIn(0f, 1f)
            val shade = 0.5f + 0.55f * h
            data[i * 19 + 16] = rgb[0] * shade
            data[i * 19 + 17] = rgb[1] * shade
            data[i * 19 + 18] = rgb[2] * shade
        }
        instanceCount = n
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instanceVbo)
        val fb = makeFb(data)
        // Reallocates the instance buffer on each upload, sized to exactly n instances.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, fb.capacity() * 4, fb, GLES30.GL_STATIC_DRAW)
    }

    fun draw(viewProj: FloatArray) {
        prog?.let {
            it.use()
            GLES30.glUniformMatrix4fv(it.uniform("uViewProj"), 1, false, viewProj, 0)
            GLES30.glBindVertexArray(vao)
            GLES30.glDrawElementsInstanced(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_SHORT, 0, instanceCount)
            GLES30.glBindVertexArray(0)
        }
    }

    /**
     * Builds a direct buffer in native byte order, rewound to position 0 so GL reads from the
     * start.
     */
    private fun makeFb(arr: FloatArray): FloatBuffer {
        val bb = ByteBuffer.allocateDirect(arr.size * 4).order(ByteOrder.nativeOrder())
        val fb = bb.asFloatBuffer(); fb.put(arr); fb.position(0); return fb
    }
    private fun makeSb(arr: ShortArray): ShortBuffer {
        val bb = ByteBuffer.allocateDirect(arr.size * 2).order(ByteOrder.nativeOrder())
        val sb = bb.asShortBuffer(); sb.put(arr); sb.position(0); return sb
    }
}
