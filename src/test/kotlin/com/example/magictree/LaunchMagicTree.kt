/*
 * Launches MainActivity under Robolectric, as a launcher would or as a VIEW link when the `link`
 * system property is set. It then brings up the renderer's surface and draws three frames. Finally
 * it walks the window's view tree, printing each shown view that has one of the app's own ids with
 * its text, hint or checked state, and then the latest toast.
 */
package com.example.magictree

import android.content.Intent
import android.net.Uri
import android.view.View
import android.view.ViewGroup
import android.widget.Checkable
import android.widget.TextView
import com.google.android.material.button.MaterialButton
import com.google.android.material.textfield.TextInputLayout
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowToast

/**
 * The app's start command: `mvn -q test -Dtest=LaunchMagicTree [-Dlink=magictree://s/...]`.
 * Robolectric stands in for the device: MainActivity starts as a launcher (or a link) would start
 * it, the renderer's callbacks run as the GL thread would run them, and the screen is printed.
 */
@RunWith(RobolectricTestRunner::class)
class LaunchMagicTree {
    @Test
    fun launch() {
        // An unset property becomes an empty string, which selects the launcher intent.
        val link = System.getProperty("link").orEmpty()
        val intent = if (link.isEmpty()) Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)
        else Intent(Intent.ACTION_VIEW, Uri.parse(link))
        val activity = Robolectric.buildActivity(MainActivity::class.java, intent).setup().get()
        val glView = activity.findViewById<MagicTreeGLSurfaceView>(R.id.glView)
        glView.renderer.startSurface()
        repeat(3) { glView.renderer.onDrawFrame(null) }
        printShown(activity.window.decorView)
        ShadowToast.getTextOfLatestToast()?.let { println("toast: $it") }
    }

    private fun printShown(view: View) {
        // A hidden view is skipped together with all of its children.
        if (!view.isShown) return
        // Compares the upper 16 bits of the ids, which hold the resource package and type, so only
        // views with ids from the app's own id resources are named; a view with no id fails the
        // test.
        if (view.id ushr 16 == R.id.glView ushr 16) {
            val name = view.resources.getResourceEntryName(view.id)
            val state = when (view) {
                is TextInputLayout -> "hint \"${view.hint}\""
                is MaterialButton -> "\"${view.text}\"" + if (view.isCheckable) " checked=${view.isChecked}" else ""
                is TextView -> "\"${view.text}\"" + if (view is Checkable) " checked=${view.isChecked}" else ""
                else -> view.javaClass.simpleName
            }
            println("$name: $state")
        } else if (view is Checkable) {
            println("  colour chip: checked=${view.isChecked}")
        }
        if (view is ViewGroup) for (i in 0 until view.childCount) printShown(view.getChildAt(i))
    }
}
