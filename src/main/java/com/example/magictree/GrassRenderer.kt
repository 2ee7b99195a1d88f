/*
 * Draws many grass blades in one instanced call: every blade shares one small cone mesh and gets
 * its own model matrix and colour. init builds the mesh, the index buffer and an empty
 * per-instance buffer on the current GL context, and must run before draw. upload stores
 * references to per-blade start matrices, target matrices and colours. Each draw blends the two
 * matrix sets by uProgress into a scratch array and re-sends it to the instance buffer, and the
 * vertex shader adds a wind sway that fades out as uProgress reaches 1.
 */
package com.example.magictree

import android.opengl.GLES30
import java.nio.ByteBuffer
import java.nio.ByteOrder
import java.nio.FloatBuffer
import java.nio.ShortBuffer
import kotlin.math.cos
import kotlin.math.sin

class GrassRenderer {
    private var vao = 0
    private var vbo = 0
    private var ibo = 0
    private var instanceVbo = 0
    private var prog: ShaderProgram? = null
    private var indexCount = 0
    
    private var count = 0
    private var startMatrices = FloatArray(0)
    private var targetMatrices = FloatArray(0)
    private var colors = FloatArray(0)
    /**
     * Packed per-instance data with 19 floats per blade: 16 for the blended matrix, whose columns
     * are read by attribute locations 1 to 4, then 3 for RGB. This matches the stride set in init.
     */
    private var scratch = FloatArray(0) // for interpolated matrices + colors

    /**
     * tipFactor is aPos.y + 0.5, so with the mesh built in init it is -0.05 at the base ring and
     * 1.05 at the tip. The phase comes from world x and z, so neighbouring blades sway out of
     * step.
     */
    private val vert = """#version 300 es
layout(location=0) in vec3 aPos;
layout(location=1) in mat4 aModel;
layout(location=5) in vec3 aColor;
uniform mat4 uViewProj;
uniform float uTime;
uniform float uProgress;
out vec3 vColor;
void main() {
    vec4 pos = aModel * vec4(aPos, 1.0);
    
    // Покачивание на ветру (только в 3D-режиме)
    float swayAmt = 1.0 - uProgress;
    float tipFactor = aPos.y + 0.5; // 0 у корня, 1 у кончика
    float phase = pos.x * 1.5 + pos.z * 1.5;
    
    // Смещение по X и Z
    pos.x += sin(uTime * 2.0 + phase) * 0.12 * tipFactor * swayAmt;
    pos.z += cos(uTime * 1.8 + phase) * 0.12 * tipFactor * swayAmt;

    gl_Position = uViewProj * pos;
    vColor = aColor;
}"""

    private val frag = """#version 300 es
precision mediump float;
in vec3 vColor;
out vec4 fragColor;
void main() {
    fragColor = vec4(vColor, 1.0);
}"""

    fun init() {
        prog = ShaderProgram(vert, frag)
        
        val verts = mutableListOf<Float>()
        val inds = mutableListOf<Short>()
        
        // Center point
        verts.add(0f); verts.add(-0.55f); verts.add(0f)
        
        // Circle points
        val radius = 0.05f
        // i runs 0..4, giving five ring vertices at indices 1 to 5. The last one lands a full turn
        // round, on top of the first, so the fan and side triangles can use i and i+1 without
        // wrapping.
        for (i in 0..4) {
            val angle = i.toFloat() / 4.0f * Math.PI.toFloat() * 2.0f
            verts.add(cos(angle) * radius)
            verts.add(-0.55f)
            verts.add(sin(angle) * radius)
        }
        
        // Tip
        val tipIdx = verts.size / 3
        // The tip is vertex 6, after the centre and the five ring vertices: verts holds 18 floats
        // at this point, so tipIdx is 18 / 3 = 6.
        verts.add(0f); verts.add(0.55f); verts.add(0f)
        
        // Triangles fan from center
        for (i in 1..4) {
            // The winding 0, i+1, i closes the base disc. These 4 triangles and the 4 side
            // triangles below give an indexCount of 24.
            inds.add(0)
            inds.add((i + 1).toShort())
            inds.add(i.toShort())
        }
        // Triangles to tip
        for (i in 1..4) {
            inds.add(i.toShort())
            inds.add((i + 1).toShort())
            inds.add(tipIdx.toShort())
        }
        
        indexCount = inds.size
        
        val v = IntArray(1)
        GLES30.glGenVertexArrays(1, v, 0)
        vao = v[0]
        GLES30.glBindVertexArray(vao)
        
        val b = IntArray(2)
        GLES30.glGenBuffers(2, b, 0)
        vbo = b[0]
        ibo = b[1]
        
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, vbo)
        val vBuf: FloatBuffer = ByteBuffer.allocateDirect(verts.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        vBuf.put(verts.toFloatArray())
        vBuf.position(0)
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, verts.size * 4, vBuf, GLES30.GL_STATIC_DRAW)
        // Attribute 0 is the position only: 3 floats with a stride of 12 bytes.
        GLES30.glVertexAttribPointer(0, 3, GLES30.GL_FLOAT, false, 12, 0)
        GLES30.glEnableVertexAttribArray(0)

        GLES30.glBindBuffer(GLES30.GL_ELEMENT_ARRAY_BUFFER, ibo)
        val iBuf: ShortBuffer = ByteBuffer.allocateDirect(inds.size * 2).order(ByteOrder.nativeOrder()).asShortBuffer()
        iBuf.put(inds.toShortArray())
        iBuf.position(0)
        GLES30.glBufferData(GLES30.GL_ELEMENT_ARRAY_BUFFER, inds.size * 2, iBuf, GLES30.GL_STATIC_DRAW)

        val iv = IntArray(1)
        GLES30.glGenBuffers(1, iv, 0)
        instanceVbo = iv[0]
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instanceVbo)
        
        // A mat4 attribute takes four consecutive locations, so the columns go to locations 1 to 4
        // at byte offsets 0, 16, 32 and 48 within a 76-byte instance record. Divisor 1 advances
        // them once per blade, not once per vertex.
        for (i in 0..3) {
            val loc = 1 + i
            GLES30.glVertexAttribPointer(loc, 4, GLES30.GL_FLOAT, false, 19 * 4, i * 4 * 4)
            GLES30.glEnableVertexAttribArray(loc)
            GLES30.glVertexAttribDivisor(loc, 1)
        }
        // The colour follows the 16 matrix floats at byte offset 64 and feeds aColor at location
        // 5.
        GLES30.glVertexAttribPointer(5, 3, GLES30.GL_FLOAT, false, 19 * 4, 16 * 4)
        GLES30.glEnableVertexAttribArray(5)
        GLES30.glVertexAttribDivisor(5, 1)

        // Unbinding the VAO stops later element-buffer binds elsewhere from changing the state
        // recorded here.
        GLES30.glBindVertexArray(0)
    }

    /**
     * Keeps the GrassData arrays by reference, so later changes to them show up on the next draw.
     * startMatrices and targetMatrices need at least count*16 floats, and colors needs count*3.
     * scratch is reallocated to fit count.
     */
    fun upload(grass: GrassData) {
        count = grass.count
        startMatrices = grass.startMatrices
        targetMatrices = grass.targetMatrices
        colors = grass.colors
        scratch = FloatArray(count * 19)
    }

    fun draw(viewProj: FloatArray, uProgress: Float, uTime: Float) {
        // With nothing uploaded, count is 0 and nothing is sent or drawn.
        if (count == 0) return
        
        for (i in 0 until count) {
            val matrixIdx = i * 16
            val scratchIdx = i * 19
            for(j in 0 until 16) {
                // Linear blend per element: at uProgress 0.25, a start value of 2 and a target of
                // 6 give 2*0.75 + 6*0.25 = 3.
                scratch[scratchIdx + j] = startMatrices[matrixIdx + j] * (1f - uProgress) + targetMatrices[matrixIdx + j] * uProgress
            }
            scratch[scratchIdx + 16] = colors[i * 3]
            scratch[scratchIdx + 17] = colors[i * 3 + 1]
            scratch[scratchIdx + 18] = colors[i * 3 + 2]
        }
        
        GLES30.glBindBuffer(GLES30.GL_ARRAY_BUFFER, instanceVbo)
        val bb = ByteBuffer.allocateDirect(scratch.size * 4).order(ByteOrder.nativeOrder()).asFloatBuffer()
        bb.put(scratch).position(0)
        // Replaces the whole instance buffer each frame with count*76 bytes.
        GLES30.glBufferData(GLES30.GL_ARRAY_BUFFER, scratch.size * 4, bb, GLES30.GL_DYNAMIC_DRAW)
        
        val prog = this.prog ?: return
        prog.use()
        GLES30.glUniformMatrix4fv(prog.uniform("uViewProj"), 1, false, viewProj, 0)
        GLES30.glUniform1f(prog.uniform("uProgress"), uProgress)
        GLES30.glUniform1f(prog.uniform("uTime"), uTime)
        GLES30.glBindVertexArray(vao)
        // Draws indexCount indices for each of count instances.
        GLES30.glDrawElementsInstanced(GLES30.GL_TRIANGLES, indexCount, GLES30.GL_UNSIGNED_SHORT, 0, count)
        GLES30.glBindVertexArray(0)
    }
}
