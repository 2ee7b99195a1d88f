/*
 * Hosts the GL scene. It sets up an OpenGL ES 3 context with 8-bit RGBA, a 24-bit depth buffer and
 * no stencil, redraws continuously, and toggles the renderer's flat mode each time a touch ends.
 */
package com.example.magictree

import android.content.Context
import android.opengl.GLSurfaceView
import android.util.AttributeSet
import android.view.MotionEvent

class MagicTreeGLSurfaceView @JvmOverloads constructor(
    context: Context,
    attrs: AttributeSet? = null
) : GLSurfaceView(context, attrs) {

    val renderer = MagicTreeRenderer()

    init {
        setEGLContextClientVersion(3)
        setEGLConfigChooser(8, 8, 8, 8, 24, 0)
        setRenderer(renderer)
        renderMode = RENDERMODE_CONTINUOUSLY
    }

    override fun onTouchEvent(event: MotionEvent): Boolean {
        if (event.action == MotionEvent.ACTION_UP) {
            performClick()
            renderer.toggleFlat()
        }
        // Returning true also consumes ACTION_DOWN, which the view needs in order to receive the
        // matching ACTION_UP.
        return true
    }
    
    override fun performClick(): Boolean {
        super.performClick()
        return true
    }

    override fun onResume() {
        super.onResume()
    }
    override fun onPause() {
        super.onPause()
    }
}
