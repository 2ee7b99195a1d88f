/*
 * Draws the ground as a single lit box. init builds a unit cube with per-face normals into a VAO,
 * and draw stretches it into a flat slab whose thickness follows uProgress. The vertex shader
 * passes on a uniform colour and the model-transformed normal, and the fragment shader applies one
 * fixed directional light with an ambient floor. init must run on the GL thread before draw; until
 * then draw returns without drawing.
 */
package com.example.magictree

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder

class GroundRenderer {
    private var vao = 0
    private var vbo = 0
    private var ibo = 0
    private var prog: ShaderProgram? = null
    private var indexCount = 0

    private val vert = """#version 300 es
layout(location=0) in vec3 aPos;
layout(location=1) in vec3 aNormal;
uniform mat4 uViewProj;
uniform mat4 uModel;
uniform vec3 uColor;
out vec3 vColor;
out vec3 vNormal;
void main() {
    vec4 world = uModel * vec4(aPos, 1.0);
    gl_Position = uViewProj * world;
    vNormal = mat3(uModel) * aNormal;
    vColor = uColor;
}"""

    /**
     * With the light direction normalised, the top face gets a diff of about 0.86, so its
     * brightness is 0.35 + 0.75*0.86 ≈ 1.0. A +x side gets about 0.26, so ≈ 0.54. Faces turned
     * away from the light keep 0.35.
     */
    private val frag = """#version 300 es
precision mediump float;
in vec3 vColor;
in vec3 vNormal;
out vec4 fragColor;
void main() {
    vec3 N = normalize(vNormal);
    float diff = max(dot(N, normalize(vec3(0.3, 1.0, 0.5))), 0.0);
    // Увеличили контраст: верх будет ярким, бока заметно темнее
    fragColor = vec4(vColor * (0.35 + 0.75 * diff), 1.0);
}"""

    fun init() {
        prog = ShaderProgram(vert, frag)
        val v = mutableListOf<Float>()
        val i = mutableListOf<Short>()
        
        // Each vertex is 6 floats (position, then normal), so v.size / 6 is the index of the
        // face's first vertex. The quad is split into the triangles (s, s+1, s+2) and (s, s+2,
        // s+3). All four vertices repeat the face normal, so lighting changes sharply at the
        // cube's edges.
        fun addFace(nx: Float, ny: Float, nz: Float, p1: FloatArray, p2: FloatArray, p3: FloatArray, p4: FloatArray) {
            val s = (v.size / 6).toShort()
            v.addAll(listOf(p1[0], p1[1], p1[2], nx, ny, nz))
            v.addAll(listOf(p2[0], p2[1], p2[2], nx, ny, nz))
            v.addAll(listOf(p3[0], p3[1], p3[2], nx, ny, nz))
            v.addAll(listOf(p4[0], p4[1], p4[2], nx, ny, nz))
            i.addAll(listOf(s, (s+1).toShort(), (s+2).toShort()))
            i.addAll(listOf(s, (s+2).toShort(), (s+3).toShort()))
        }

        // These six faces make a cube spanning -0.5 to 0.5 on each axis, with 24 vertices and 36
        // indices.
        addFace(0f, 0f, 1f, floatArrayOf(-0.5f,-0.5f, 0.5f), floatArrayOf(0.5f,-0.5f, 0.5f), floatArrayOf(0.5f,0.5f, 0.5f), floatArrayOf(-0.5f,0.5f, 0.5f))
        addFace(0f, 0f, -1f, floatArrayOf(0.5f,-0.5f,-0.5f), floatArrayOf(-0.5f,-0.5f,-0.5f), floatArrayOf(-0.5f,0.5f,-0.5f), floatArrayOf(0.5f,0.5f,-0.5f))
        addFace(0f, 1f, 0f, floatArrayOf(-0.5f,0.5f,0.5f), floatArrayOf(0.5f,0.5f,0.5f), floatArrayOf(0.5f,0.5f,-0.5f), floatArrayOf(-0.5f,0.5f,-0.5f))
        addFace(0f, -1f, 0f, floatArrayOf(-0.5f,-0.5f,-0.5f), floatArrayOf(0.5f,-0.5f,-0.5f), floatArrayOf(0.5f,-0.5f,0.5f), floatArrayOf(-0.5f,-0.5f,0.5f))
        addFace(1f, 0f, 0f, floatArrayOf(0.5f,-0.5f,0.5f), floatArrayOf(0.5f,-0.5f,-0.5f), floatArrayOf(0.5f,0.5f,-0.5f), floatArrayOf(0.5f,0.5f,0.5f))
        addFace(-1f, 0f, 0f, floatArrayOf(-0.5f,-0.5f,-0.5f), floatArrayOf(-0.5f,-0.5f,0.5f), floatArrayOf(-0.5f,0.5f,0.5f), floatArrayOf(-0.5f,0.5f,-0.5f))

        val fv = v.toFloatArray()
        val iv = i.toShortArray()
        indexCount = iv.size
        
        val tmp = IntArray(1)
        GLES30.glGenVertexArrays(1, tmp, 0)
        vao = tmp[0]
        GLES30.glBindVertexArray(vao)
        
        val vbos = IntArray(2)
        GLES30.glGenBuffers(2, vbos, 0)
        vbo = vbos[0]
        ibo = vbos[1]
        
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        val vBuf = ByteBuffer.allocateDirect(fv.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        vBuf.put(fv)
        vBuf.position(0)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, fv.size * 4, vBuf, GLES30.GL_STATIC_DRAW)
        // Interleaved layout: a stride of 24 bytes, with the position at offset 0 and the normal
        // at offset 12.
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 24, 0)
        GLES30.glEnableVertexAttribArray(0)
        GLES30.glVertexAttribPointer(1, 3, GLES30.GL_FLOAT, false, 24, 12)
        GLES30.glEnableVertexAttribArray(1)

        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, ibo)
        val iBuf = ByteBuffer.allocateDirect(iv.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
        iBuf.put(iv)
        iBuf.position(0)
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, iv.size * 2, iBuf, GLES30.GL_STATIC_DRAW)
        GLES30.glBindVertexArray(0)
    }

    fun draw(viewProj: FloatArray, color: FloatArray, uProgress: Float) {
        val prog = this.prog ?: return
        prog.use()
        // The thickness blends from 2.0 at uProgress 0 to 0.4 at uProgress 1; at 0.5 it is 1.2.
        val depth = 2.0f * (1.0f - uProgress) + 0.4f * uProgress
        val model = FloatArray(16)
        android.opengl.Matrix.setIdentityM(model, 0)
        // The Matrix calls post-multiply, so vertices are scaled first and then lowered by
        // depth/2. This puts the top face at y = 0 and the bottom at -depth, and the slab is 24 by
        // 24 units across.
        android.opengl.Matrix.translateM(model, 0, 0f, -depth / 2f, 0f)
        android.opengl.Matrix.scaleM(model, 0, 24f, depth, 24f)
        
        GLES30.glUniformMatrix4fv(prog.uniform("uViewProj"), 1, false, viewProj, 0)
        GLES30.glUniformMatrix4fv(prog.uniform("uModel"), 1, false, model, 0)
        // color must hold at least three floats, which are read as RGB.
        GLES30.glUniform3fv(prog.uniform("uColor"), 1, color, 0)
        GLES30.glBindVertexArray(vao)
        GLES30.glDrawElements(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_SHORT, 0)
        GLES30.glBindVertexArray(0)
    }
}
