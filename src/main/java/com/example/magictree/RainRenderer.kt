/*
 * Draws rain as blended point sprites that need no per-frame CPU work: upload fills one static
 * buffer with a random position and fall speed per drop, and the vertex shader moves each drop
 * down by elapsed time and wraps it back to the top. init must run before upload and draw, since
 * they use the buffer, array object and program it creates.
 */
package com.example.magictree

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder

/**
 * GL_POINTS дождь. Позиции и скорость задаются один раз в upload;
 * анимация в вершинном шейдере: y = spawnY - uTime * speed (mod uTopY).
 */
class RainRenderer {
    private var vao = 0
    private var vbo = 0
    private var count = 0
    private var prog: ShaderProgram? = null

    /**
     * GLSL mod keeps the height in [0, uTopY), so a drop that falls below zero reappears at the
     * top; for example y=3, speed 20, time 1 and top 9 give mod(-17, 9) = 1.
     */
    private val vert = """#version 300 es
layout(location=0) in vec3 aPos;
layout(location=1) in float aSpeed;
uniform mat4 uViewProj;
uniform float uTime;
uniform float uTopY;
uniform float uSize;
void main() {
    vec3 pos = aPos;
    pos.y = mod(pos.y - uTime * aSpeed, uTopY);
    gl_Position = uViewProj * vec4(pos, 1.0);
    gl_PointSize = uSize; 
}"""
    /**
     * Reversed smoothstep edges give 1 at the sprite centre, fading to 0 at 0.15 across and 0.5
     * along, which makes a thin vertical streak; weak edges are discarded.
     */
    private val frag = """#version 300 es
precision mediump float;
out vec4 fragColor;
void main() {
    vec2 uv = gl_PointCoord - 0.5;
    float drop = smoothstep(0.15, 0.0, abs(uv.x)) * smoothstep(0.5, 0.0, abs(uv.y));
    if (drop < 0.1) discard;
    fragColor = vec4(0.6, 0.7, 0.85, drop * 0.65);
}"""

    fun init() {
        prog = ShaderProgram(vert, frag)
        val arr = IntArray(1); GLES30.glGenVertexArrays(1, arr, 0); vao = arr[0]
        val bufArr = IntArray(1); GLES30.glGenBuffers(1, bufArr, 0); vbo = bufArr[0]
        GLES30.glBindVertexArray(vao)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        // Each drop is 4 floats (16 bytes): xyz at offset 0 and speed at offset 12, the same order
        // upload writes.
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 16, 0)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(1, 1, GLES30.GL_FLOAT, false, 16, 12)
        GLES30.glEnableVertexAttribArray(1)
        GLES30.glBindVertexArray(0)
    }

    /** Spawn дождя — раскидываем по x/z в пределах сцены, y — случайно до topY (чтобы
     *  не было одной фазы у всех капель). Speed 14-24 единиц/сек. */
    fun upload(size: Float, n: Int, rng: Rng) {
        count = n
        // With no drops the buffer is left untouched, and draw also returns early.
        if (count == 0) return
        // Same size * 0.9 as the uTopY that draw passes, so spawn heights start inside the wrap
        // range.
        val topY = size * 0.9f
        val data = FloatArray(count * 4)
        for (i in 0 until count) {
            val base = i * 4
            // x and z spread over plus or minus 0.55 * size around the origin.
            data[base + 0] = (rng.next() - 0.5f) * size * 1.1f   // x
            data[base + 1] = rng.next() * topY                    // y random вдоль — даёт mix фаз
            data[base + 2] = (rng.next() - 0.5f) * size * 1.1f   // z
            data[base + 3] = 14f + rng.next() * 10f                // speed
        }
        val fb = ByteBuffer.allocateDirect(count * 4 * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        fb.put(data); fb.position(0)
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, count * 4 * 4, fb, GLES30.GL_STATIC_DRAW)
    }

    fun draw(viewProj: FloatArray, uTime: Float, size: Float) {
        if (count == 0) return
        val p = prog ?: return
        p.use()
        GLES30.glUniformMatrix4fv(p.uniform("uViewProj"), 1, false, viewProj, 0)
        GLES30.glUniform1f(p.uniform("uTime"), uTime)
        GLES30.glUniform1f(p.uniform("uTopY"), size * 0.9f)
        // Point size is a fixed 40 pixels, not scaled by distance.
        GLES30.glUniform1f(p.uniform("uSize"), 40f)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)
        // Depth writes are off while the translucent drops draw, then restored together with
        // disabling blend, so later passes see the usual state.
        GLES30.glDepthMask(false)
        GLES30.glBindVertexArray(vao)
        GLES30.glDrawArrays(GLES30.GL_POINTS, 0, count)
        GLES30.glBindVertexArray(0)
        GLES30.glDepthMask(true)
        GLES30.glDisable(GLES30.GL_BLEND)
    }
}
