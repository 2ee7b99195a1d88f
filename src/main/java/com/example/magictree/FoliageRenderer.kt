/*
 * Draws foliage as textured point sprites that move from start positions toward target positions
 * as a progress value goes from 0 to 1. init compiles the shaders, draws a white oval into a 64x64
 * bitmap to use as the point texture, and creates an empty vertex array and buffer. upload fills
 * that buffer from TreeData with 12 floats per leaf and records the attribute layout. draw sets
 * progress, time and the texture, then draws one point per leaf with alpha blending; colors blend
 * the same way as positions, and the shader's sway fades out as progress reaches 1.
 */
package com.example.magictree

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder

class FoliageRenderer{
    private var prog: ShaderProgram? = null
    private var vao:Int=0
    private var vbo:Int=0
    private var count:Int=0
    private var pointTexture: Int = 0  // ID текстуры для точек

    /**
     * Sway amplitude is 0.18 at progress 0 and 0 at progress 1. The phase depends only on the
     * start position, so each point keeps its own steady wobble, and the point size shrinks from
     * 12 to 6 pixels as progress rises.
     */
    private val vert = """
#version 300 es
layout(location=0) in vec3 aStartPos;
layout(location=1) in vec3 aTargetPos;
layout(location=2) in vec3 aColor3D;
layout(location=3) in vec3 aColorQR;
uniform mat4 uViewProj;
uniform float uProgress;
uniform float uTime;
out vec3 vColor;
void main() {
    vec3 mixedPos = mix(aStartPos, aTargetPos, uProgress);
    vColor = mix(aColor3D, aColorQR, uProgress);

    float sway = (1.0 - uProgress) * 0.18;
    float phase = aStartPos.x * 0.9 + aStartPos.z * 1.3 + aStartPos.y * 0.5;
    mixedPos.x += sin(uTime * 1.7 + phase) * sway;
    mixedPos.z += cos(uTime * 1.3 + phase * 1.2) * sway;
    mixedPos.y += sin(uTime * 2.4 + phase * 0.7) * sway * 0.6;

    vec4 mv = uViewProj * vec4(mixedPos, 1.0);
    gl_Position = mv;
    
    // Уменьшили размер, чтобы точки не сливались
    gl_PointSize = mix(12.0, 6.0, uProgress);
}
""".trimIndent()

    /**
     * Texels with alpha below 0.4 are discarded, so the sprite edge is cut hard and only the
     * oval's shape is drawn in the vertex color.
     */
    private val frag = """
#version 300 es
precision mediump float;
in vec3 vColor;
uniform sampler2D uTex;
out vec4 fragColor;
void main() {
    vec4 t = texture(uTex, gl_PointCoord);
    // Более жесткое отсечение, чтобы убрать "мыльные" края
    if (t.a < 0.4) discard;
    fragColor = vec4(vColor, t.a);
}
""".trimIndent()
    fun init() {
        prog = ShaderProgram(vert, frag)

        // Создаем текстуру точки программно
        val bitmap = android.graphics.Bitmap.createBitmap(64, 64, android.graphics.Bitmap.Config.ARGB_8888)
        val canvas = android.graphics.Canvas(bitmap)
        val paint = android.graphics.Paint().apply {
            isAntiAlias = true
            color = android.graphics.Color.WHITE
        }
        // Рисуем овал (дождевую каплю)
        // rect: left, top, right, bottom
        val rect = android.graphics.RectF(24f, 4f, 40f, 60f)
        canvas.drawOval(rect, paint)

        val texIds = IntArray(1)
        GLES30.glGenTextures(1, texIds, 0)
        pointTexture = texIds[0]
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, pointTexture)
        // The bitmap's pixels are copied into the bound texture, so the bitmap can be recycled
        // afterwards.
        android.opengl.GLUtils.texImage2D(GLES30.GL_TEXTURE_2D, 0, bitmap, 0)
        // Linear filtering without mipmaps is set for minification because the default
        // minification filter needs mipmaps, and the texture would not be usable without them.
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MIN_FILTER, GLES30.GL_LINEAR)
        GLES30.glTexParameteri(GLES30.GL_TEXTURE_2D, GLES30.GL_TEXTURE_MAG_FILTER, GLES30.GL_LINEAR)
        bitmap.recycle()

        val ids=IntArray(1)
        GLES30.glGenVertexArrays(1,ids,0)
        vao=ids[0]
        val vb=IntArray(1)
        GLES30.glGenBuffers(1,vb,0)
        vbo=vb[0]
        // The VAO is left bound here; upload binds it again before setting the attribute pointers.
        GLES30.glBindVertexArray(vao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
    }

    /**
     * Interleaves start position, target position, 3D color and QR color for each leaf into
     * 12-float records; for example, leaf 2 reads entries 6 to 8 of each source array and lands at
     * floats 24 to 35. The data and attribute pointers are set on every call, so a new TreeData
     * fully replaces the old one.
     */
    fun upload(tree:TreeData){
        count=tree.leafCount
        val floats=FloatArray(count*4*3)
        val bb=ByteBuffer.allocateDirect(floats.size*4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        for(i in 0 until count){
            val si=i*3
            bb.put(tree.leafStart[si]); bb.put(tree.leafStart[si+1]); bb.put(tree.leafStart[si+2])
            bb.put(tree.leafTarget[si]); bb.put(tree.leafTarget[si+1]); bb.put(tree.leafTarget[si+2])
            bb.put(tree.leafColor3D[si]); bb.put(tree.leafColor3D[si+1]); bb.put(tree.leafColor3D[si+2])
            bb.put(tree.leafColorQR[si]); bb.put(tree.leafColorQR[si+1]); bb.put(tree.leafColorQR[si+2])
        }
        bb.position(0)
        GLES30.glBindVertexArray(vao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, floats.size*4, bb, GLES30.GL_STATIC_DRAW)
        // The 48-byte stride, with offsets of 0, 12, 24 and 36 bytes, matches the put order above
        // and attribute locations 0 to 3 in the shader.
        val stride=12*4
        GLES30.glVertexAttribPointer(0,3,GLES30.GL_FLOAT,false,stride,0); GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(1,3,GLES30.GL_FLOAT,false,stride,3*4); GLES30.glEnableVertexAttribArray(1)
        GLES30.glVertexAttribPointer(2,3,GLES30.GL_FLOAT,false,stride,6*4); GLES30.glEnableVertexAttribArray(2)
        GLES30.glVertexAttribPointer(3,3,GLES30.GL_FLOAT,false,stride,9*4); GLES30.glEnableVertexAttribArray(3)

        GLES30.glBindVertexArray(0)
    }

    /**
     * Returns early before init has run or when there are no leaves.
     */
    fun draw(viewProj:FloatArray, uProgress:Float, uTime:Float){
        val p = prog ?: return
        if(count==0) return
        p.use()
        GLES30.glUniformMatrix4fv(p.uniform("uViewProj"),1,false,viewProj,0)
        GLES30.glUniform1f(p.uniform("uProgress"), uProgress)
        GLES30.glUniform1f(p.uniform("uTime"), uTime)

        // Активируем текстуру
        GLES30.glActiveTexture(GLES30.GL_TEXTURE0)
        GLES30.glBindTexture(GLES30.GL_TEXTURE_2D, pointTexture)
        GLES30.glUniform1i(p.uniform("uTex"), 0)

        // Surviving texels have alpha of at least 0.4 and are blended over what is behind them;
        // blending is switched off again after the draw.
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)

        // Depth writes stay on, so these points hide what is drawn later behind them.
        GLES30.glDepthMask(true)

        GLES30.glBindVertexArray(vao)
        GLES30.glDrawArrays(GLES30.GL_POINTS, 0, count)
        GLES30.glBindVertexArray(0)

        GLES30.glDisable(GLES30.GL_BLEND)
    }
}
