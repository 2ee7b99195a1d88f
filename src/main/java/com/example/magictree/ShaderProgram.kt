/*
 * Compiles a vertex and a fragment shader, links them into one GL program and looks up uniform and
 * attribute locations in it. Every GLES30 call here needs a current GL ES 3.0 context on the
 * calling thread.
 */
package com.example.magictree

import android.opengl.GLES30
import android.util.Log

class ShaderProgram(vertexSrc: String, fragmentSrc: String) {

    val id: Int
    /**
     * Uniform locations keyed by name. A location of -1 is cached like any other value.
     */
    private val uniformCache = mutableMapOf<String, Int>()

    init {
        val vs = compile(GLES30.GL_VERTEX_SHADER, vertexSrc)
        val fs = compile(GLES30.GL_FRAGMENT_SHADER, fragmentSrc)
        id = GLES30.glCreateProgram()
        GLES30.glAttachShader(id, vs)
        GLES30.glAttachShader(id, fs)
        GLES30.glLinkProgram(id)
        val link = IntArray(1)
        GLES30.glGetProgramiv(id, GLES30.GL_LINK_STATUS, link, 0)
        // A failed link is only logged, so id is still set and the object is still built.
        if (link[0] == 0) Log.e("ShaderProgram", "Link failed: ${GLES30.glGetProgramInfoLog(id)}")
        // The shaders are already attached, so deleting them here only flags them, and GL frees
        // them once they are detached or the program is deleted.
        GLES30.glDeleteShader(vs)
        GLES30.glDeleteShader(fs)
    }

    fun use() = GLES30.glUseProgram(id)

    fun uniform(name: String): Int =
        uniformCache.getOrPut(name) { GLES30.glGetUniformLocation(id, name) }

    fun attrib(name: String): Int = GLES30.glGetAttribLocation(id, name)

    private fun compile(type: Int, src: String): Int {
        val shader = GLES30.glCreateShader(type)
        GLES30.glShaderSource(shader, src)
        GLES30.glCompileShader(shader)
        val status = IntArray(1)
        GLES30.glGetShaderiv(shader, GLES30.GL_COMPILE_STATUS, status, 0)
        // Like the link check, a compile failure is only logged and the shader handle is returned
        // anyway.
        if (status[0] == 0) Log.e("ShaderProgram", "Compile failed: ${GLES30.glGetShaderInfoLog(shader)}")
        return shader
    }
}
