package com.example.magictree

import android.opengl.GLES30
import android.opengl.Matrix

/**
 * 3D-блоки QR: один меш куба + instanced rendering с per-instance
 * матрицами и цветами, один вызов `glDrawElementsInstanced` на все блоки.
 *
 * Прогресс 0..1 в draw() интерполирует цвет каждого блока:
 *   - progress=0: цвет qrDark, alpha 0.3.
 *   - progress=1: целевой цвет (листва в центре, трава на краях), alpha 1.
 */
class QrBlocksRenderer {
    /**
     * Each vertex is 6 floats (position, then normal), so the stride is 24 bytes and the normal
     * starts at byte 12.
     */
    private var vao = 0
    private var vbo = 0   // single combined VBO: per-vertex pos+normal
    private var ibo = 0
    private var instVbo = 0  // per-instance: model matrix (16f) + color (4f)
    private var indexCount = 0
    private var count = 0
    private var prog: ShaderProgram? = null

    private val vert = """#version 300 es
layout(location=0) in vec3 aPos;
layout(location=1) in vec3 aNormal;
layout(location=2) in mat4 aModel;
layout(location=6) in vec4 aColor;
uniform mat4 uViewProj;
out vec4 vColor;
out vec3 vNormal;
void main() {
    gl_Position = uViewProj * aModel * vec4(aPos, 1.0);
    vColor = aColor;
    vNormal = aNormal;
}"""
    private val frag = """#version 300 es
precision mediump float;
in vec4 vColor;
in vec3 vNormal;
out vec4 fragColor;
void main() {
    vec3 N = normalize(vNormal);
    float diff = max(dot(N, normalize(vec3(0.3, 1.0, 0.5))), 0.0);
    fragColor = vec4(vColor.rgb * (0.5 + 0.6 * diff), vColor.a);
}"""

    fun init() {
        prog = ShaderProgram(vert, frag)

        // Куб: 24 вершины с pos+normal (3+3 float), по 4 на грань со своей нормалью, 36 индексов
        val positions = floatArrayOf(
            // front (+Z)
            -0.5f, -0.5f,  0.5f,  0f, 0f, 1f,
             0.5f, -0.5f,  0.5f,  0f, 0f, 1f,
             0.5f,  0.5f,  0.5f,  0f, 0f, 1f,
            -0.5f,  0.5f,  0.5f,  0f, 0f, 1f,
            // back (-Z)
             0.5f, -0.5f, -0.5f,  0f, 0f, -1f,
            -0.5f, -0.5f, -0.5f,  0f, 0f, -1f,
            -0.5f,  0.5f, -0.5f,  0f, 0f, -1f,
             0.5f,  0.5f, -0.5f,  0f, 0f, -1f,
            // bottom (-Y)
            -0.5f, -0.5f, -0.5f,  0f, -1f, 0f,
             0.5f, -0.5f, -0.5f,  0f, -1f, 0f,
             0.5f, -0.5f,  0.5f,  0f, -1f, 0f,
            -0.5f, -0.5f,  0.5f,  0f, -1f, 0f,
            // top (+Y)
            -0.5f,  0.5f,  0.5f,  0f, 1f, 0f,
             0.5f,  0.5f,  0.5f,  0f, 1f, 0f,
             0.5f,  0.5f, -0.5f,  0f, 1f, 0f,
            -0.5f,  0.5f, -0.5f,  0f, 1f, 0f,
            // left (-X)
            -0.5f, -0.5f, -0.5f,  -1f, 0f, 0f,
            -0.5f, -0.5f,  0.5f,  -1f, 0f, 0f,
            -0.5f,  0.5f,  0.5f,  -1f, 0f, 0f,
            -0.5f,  0.5f, -0.5f,  -1f, 0f, 0f,
            // right (+X)
             0.5f, -0.5f,  0.5f,  1f, 0f, 0f,
             0.5f, -0.5f, -0.5f,  1f, 0f, 0f,
             0.5f,  0.5f, -0.5f,  1f, 0f, 0f,
             0.5f,  0.5f,  0.5f,  1f, 0f, 0f,
        )
        // Two triangles per face over its own 4 vertices give 36 indices. Shorts match
        // GL_UNSIGNED_SHORT in draw.
        val indices = shortArrayOf(
            0,1,2, 0,2,3,
            4,5,6, 4,6,7,
            8,9,10, 8,10,11,
            12,13,14, 12,14,15,
            16,17,18, 16,18,19,
            20,21,22, 20,22,23,
        )
        indexCount = indices.size

        val vaoArr = IntArray(1); GLES30.glGenVertexArrays(1, vaoArr, 0); vao = vaoArr[0]
        GLES30.glBindVertexArray(vao)

        val bufArr = IntArray(2); GLES30.glGenBuffers(2, bufArr, 0)
        vbo = bufArr[0]; ibo = bufArr[1]

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        java.nio.ByteBuffer.allocateDirect(positions.size * 4).order(java.nio.ByteOrder.nativeOrder())
            .asFloatBuffer().apply { put(positions); position(0) }
            .also { GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, positions.size * 4, it, GLES30.GL_STATIC_DRAW) }
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 24, 0)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(1, 3, GLES30.GL_FLOAT, false, 24, 12)
        GLES30.glEnableVertexAttribArray(1)

        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, ibo)
        java.nio.ByteBuffer.allocateDirect(indices.size * 2).order(java.nio.ByteOrder.nativeOrder())
            .asShortBuffer().apply { put(indices); position(0) }
            .also { GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, indices.size * 2, it, GLES30.GL_STATIC_DRAW) }

        // Instance VBO
        val instArr = IntArray(1); GLES30.glGenBuffers(1, instArr, 0); instVbo = instArr[0]
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instVbo)
        // mat4 занимает 4 атрибута (loc 2,3,4,5), вектор цвета на 6
        val stride = (16 + 4) * 4
        // A mat4 attribute uses four consecutive vec4 locations. Its columns sit 16 bytes apart
        // inside the 80-byte instance record.
        for (i in 0..3) {
            GLES30.glVertexAttribPointer(2 + i, 4, GLES30.GL_FLOAT, false, stride, i * 16)
            GLES30.glEnableVertexAttribArray(2 + i)
            // Divisor 1 advances these attributes once per instance, not once per vertex.
            GLES30.glVertexAttribDivisor(2 + i, 1)
        }
        // The colour follows the matrix at byte 64 of each record.
        GLES30.glVertexAttribPointer(6, 4, GLES30.GL_FLOAT, false, stride, 16 * 4)
        GLES30.glEnableVertexAttribArray(6)
        GLES30.glVertexAttribDivisor(6, 1)

        // Unbinding stops later element-buffer binds from changing this VAO.
        GLES30.glBindVertexArray(0)
    }

    /** Разворачивает QR-матрицу в 3D-блоки с цветами. */
    fun upload(matrix: Array<BooleanArray>, unit: Float, theme: SeasonTheme) {
        val n = matrix.size
        val half = n.toFloat() / 2f
        // This radius separates foliage from grass, measured from the grid centre. For n = 21 and
        // unit = 1, fadeR is 7.14.
        val fadeR = (n * unit) * 0.34f

        // Собираем атрибуты в временные массивы — потом копируем в instance VBO.
        val data = ArrayList<FloatArray>()
        for (rowIdx in 0 until n) {
            for (colIdx in 0 until n) {
                if (!matrix[rowIdx][colIdx]) continue
                // Cell centres are symmetric about the origin. With n = 21, column 0 maps to
                // -10·unit and column 20 to +10·unit.
                val tx = (colIdx - half + 0.5f) * unit
                val tz = (rowIdx - half + 0.5f) * unit
                val d = kotlin.math.sqrt(tx * tx + tz * tz)
                // В центре — случайный цвет листвы, на краях — палитры травы.
                val inCenter = d <= fadeR
                val palette = if (inCenter) theme.foliage else theme.grassPalette
                // Math.random gives different colours on each upload. An empty palette makes this
                // index fail.
                val baseColor = palette[(palette.size * Math.random()).toInt()]
                val rgb = Themes.colorToRgbMul(baseColor, 0.5f)   // базовый цвет квадрата, мягкий
                data.add(floatArrayOf(tx, tz, if (inCenter) 1f else 0f, rgb[0], rgb[1], rgb[2]))
            }
        }
        // draw indexes count, targetColors and scratch together, so all three are set in the same
        // upload.
        count = data.size
        targetColors = FloatArray(count * 3)
        grayRgb = Themes.colorToRgb(theme.qrDark)
        // Собираем instance data:
        // - aModel = scaled·translated identity, translate XZ + tile y center
        // - aColor = RGBA, стартует с qrDark и alpha 0.3
        // targetColors = цвет квадрата на progress=1.
        val stride = 16 + 4   // float32 per instance
        val buf = FloatArray(count * stride)
        val tmpM = FloatArray(16)
        for (i in 0 until count) {
            val row = data[i]
            Matrix.setIdentityM(tmpM, 0)
            Matrix.translateM(tmpM, 0, row[0], 0.02f, row[1])   // 0.02 — y центр тонкой плиты (height 0.05)
            // translateM followed by scaleM scales the vertices first and then moves them. The
            // 0.95 footprint leaves a 5% gap between neighbouring blocks.
            Matrix.scaleM(tmpM, 0, unit * 0.95f, 0.05f, unit * 0.95f)
            System.arraycopy(tmpM, 0, buf, i * stride, 16)
            buf[i * stride + 16] = grayRgb[0]
            buf[i * stride + 17] = grayRgb[1]
            buf[i * stride + 18] = grayRgb[2]
            buf[i * stride + 19] = 0.3f
            targetColors[i * 3 + 0] = row[3]
            targetColors[i * 3 + 1] = row[4]
            targetColors[i * 3 + 2] = row[5]
        }

        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instVbo)
        val fb = java.nio.ByteBuffer.allocateDirect(buf.size * 4).order(java.nio.ByteOrder.nativeOrder()).asFloatBuffer()
        fb.put(buf); fb.position(0)
        // This call fixes the buffer size that glBufferSubData in draw writes into. Dynamic usage
        // fits because the colours are rewritten every frame.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, buf.size * 4, fb, GLES30.GL_DYNAMIC_DRAW)
        // Keeping the matrices means draw only has to refresh the colour slots.
        scratch = buf   // для draw
    }

    // Target colors для draw, интерполируются по progress.
    private var targetColors: FloatArray = FloatArray(0)
    // Буфер последнего upload для draw.
    private var scratch: FloatArray = FloatArray(0)
    private var grayRgb: FloatArray = floatArrayOf(0.62f, 0.62f, 0.62f)

    /** uProgress 0..1: пересчитывает цвета instance VBO и рисует блоки. */
    fun draw(viewProj: FloatArray, uProgress: Float, flatColor: FloatArray) {
        // Nothing has been uploaded, or the matrix has no dark modules.
        if (count == 0) return
        // Пересчёт цветов per-inst для текущего uProgress.
        // grayRgb — палитра на uProgress=0 (серая плитка по QR-матрице),
        // targetColors — палитра на uProgress=1 (листва/трава). Интерполируем.
        val stride = 16 + 4
        for (i in 0 until count) {
            val base = i * stride
            val r = grayRgb[0] * (1f - uProgress) + targetColors[i * 3 + 0] * uProgress
            val g = grayRgb[1] * (1f - uProgress) + targetColors[i * 3 + 1] * uProgress
            val b = grayRgb[2] * (1f - uProgress) + targetColors[i * 3 + 2] * uProgress
            // Alpha runs from 0.3 to 1; at uProgress 0.5 it is 0.65. uProgress is not clamped, so
            // values outside 0..1 extrapolate.
            val a = 1.0f * uProgress + 0.3f * (1f - uProgress)
            scratch[base + 16] = r
            scratch[base + 17] = g
            scratch[base + 18] = b
            scratch[base + 19] = a
        }
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instVbo)
        val fb = java.nio.ByteBuffer.allocateDirect(scratch.size * 4).order(java.nio.ByteOrder.nativeOrder()).asFloatBuffer()
        fb.put(scratch); fb.position(0)
        // Whole records are rewritten, matrices included, since scratch still holds them unchanged
        // from upload.
        GLES30.glBufferSubData(GLES30.GL_ARRAY_BUFFER, 0, count * stride * 4, fb)

        val p = prog ?: return
        p.use()
        GLES30.glUniformMatrix4fv(p.uniform("uViewProj"), 1, false, viewProj, 0)
        // Blending is needed while alpha is below 1.
        GLES30.glEnable(GLES30.GL_BLEND); GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        GLES30.glBindVertexArray(vao)
        GLES30.glDrawElementsInstanced(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_SHORT, 0, count)
        GLES30.glBindVertexArray(0)
    }
}
