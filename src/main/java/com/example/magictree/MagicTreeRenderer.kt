/*
 * Renders a seasonal scene built from a QR matrix of the current URL on the GL thread: setters
 * from other threads record the URL, season or palette and raise a rebuild flag. The next
 * onDrawFrame regenerates tree, grass, QR block and weather data and uploads them to the
 * sub-renderers. Each frame then eases a 3D-to-flat blend value, moves an orthographic camera by
 * it and draws the layers, hiding some as the view flattens. onSurfaceCreated must run before any
 * rebuild, because the sub-renderers are initialised there.
 */
package com.example.magictree

import android.opengl.GLES30
import android.opengl.GLSurfaceView
import android.opengl.Matrix
import javax.microedition.khronos.egl.EGLConfig
import javax.microedition.khronos.opengles.GL10
import kotlin.math.abs
import kotlin.math.exp

class MagicTreeRenderer : GLSurfaceView.Renderer {

    private val proj = FloatArray(16)
    private val view = FloatArray(16)
    private val vp = FloatArray(16)

    private val ground = GroundRenderer()
    private val branches = BranchRenderer()
    private val foliage = FoliageRenderer()
    private val grass = GrassRenderer()
    private val qrBlocks = QrBlocksRenderer()
    private val rain = RainRenderer()
    private val butterflies = ButterfliesRenderer()
    private val fallingLeaves = FallingLeavesRenderer()

    private val GRID = 24f
    private var ready = false

    // состояние сцены
    private var currentSeason = 0
    private var currentPalette = -1
    private var currentUrl = "https://site.example"
    @Volatile private var flat = false
    /**
     * Written by the setters and by onSurfaceCreated, read and cleared on the GL thread in
     * onDrawFrame.
     */
    @Volatile private var needsRebuild = false
    // 0 = 3D, 1 = 2D, шагаем к цели
    private var uProgress = 0f
    private var theme: SeasonTheme = Themes.SEASONS[0]
    private var treeData: TreeData? = null
    private var grassData: GrassData? = null
    private var uTime = 0f
    private var lastTimeNs = 0L

    @Synchronized fun setUrl(url: String) { if (currentUrl != url) { currentUrl = url; needsRebuild = true } }
    /**
     * Any season other than 0 resets the palette to -1, so a chosen palette only survives in
     * season 0.
     */
    @Synchronized fun setSeason(index: Int) { if (currentSeason != index) { currentSeason = index; if (index != 0) currentPalette = -1; needsRebuild = true } }
    @Synchronized fun setPalette(index: Int) { currentPalette = index; needsRebuild = true }
    fun toggleFlat() { flat = !flat }

    override fun onSurfaceCreated(gl: GL10?, config: EGLConfig?) {
        GLES30.glClearColor(0.93f, 0.91f, 0.87f, 1.0f)
        GLES30.glEnable(GLES30.GL_DEPTH_TEST)
        GLES30.glEnable(GLES30.GL_BLEND)
        GLES30.glBlendFunc(GLES30.GL_SRC_ALPHA, GLES30.GL_ONE_MINUS_SRC_ALPHA)

        branches.init()
        foliage.init()
        grass.init()
        qrBlocks.init()
        rain.init()
        butterflies.init()
        fallingLeaves.init()
        ground.init()

        // Until this is set, onDrawFrame only clears the screen, so rebuild never uploads to
        // uninitialised renderers.
        ready = true
        needsRebuild = true
    }

    override fun onSurfaceChanged(gl: GL10?, width: Int, height: Int) {
        GLES30.glViewport(0, 0, width, height)
        val aspect = width.toFloat() / height
        val S = 20f
        // The half-height is fixed at 20 units and the width follows the aspect. For example,
        // 1080x1920 gives aspect 0.5625 and a horizontal range of ±11.25.
        Matrix.orthoM(proj, 0, -S * aspect, S * aspect, -S, S, 0.1f, 1000f)
    }

    @Synchronized private fun rebuild() {
        // The flag is cleared first, so a setter that runs after this method releases the lock
        // raises it again, and the next frame rebuilds.
        needsRebuild = false
        theme = Themes.SEASONS[currentSeason]
        val matrix = QrMatrix.build(currentUrl)
        // The grid is always 24 units across whatever the QR size. For example, a 25-module matrix
        // gives cells of 0.96.
        val cell = GRID / matrix.size
        // Every random stream is derived from this URL hash plus a label, so the same URL rebuilds
        // the same scene.
        val seed = hashString(currentUrl)

        val paletteColor = if (currentPalette >= 0) paletteColors.getOrNull(currentPalette) else null

        treeData = TreeBuilder.build(matrix, cell, theme, paletteColor, deriveRng(seed, "tree"))
        grassData = GrassBuilder.build(matrix, cell, theme, perModule = 4, rng = deriveRng(seed, "grass"))

        branches.upload(treeData!!, theme)
        foliage.upload(treeData!!)
        grass.upload(grassData!!)
        qrBlocks.upload(matrix, cell, theme)

        // Only season 2 gets 350 raindrops and 45 falling leaves, and only season 1 gets 17
        // butterflies. Other seasons upload zero counts, which replaces any earlier effect data.
        if (currentSeason == 2) {
            rain.upload(GRID, 350, deriveRng(seed, "rain"))
            fallingLeaves.upload(treeData!!.tips, treeData!!.tipsCount, theme, 45, deriveRng(seed, "falling"))
        } else {
            rain.upload(GRID, 0, deriveRng(seed, "rain"))
            fallingLeaves.upload(FloatArray(0), 0, theme, 0, deriveRng(seed, "falling"))
        }
        if (currentSeason == 1) {
            butterflies.upload(17, deriveRng(seed, "butterflies"))
        } else {
            butterflies.upload(0, deriveRng(seed, "butterflies"))
        }

        val gc = Themes.colorToRgb(theme.ground)
        GLES30.glClearColor(gc[0], gc[1], gc[2], 1.0f)
    }

    override fun onDrawFrame(gl: GL10?) {
        GLES30.glClear(GLES30.GL_COLOR_BUFFER_BIT or GLES30.GL_DEPTH_BUFFER_BIT)
        if (!ready) return
        if (needsRebuild) rebuild()

        val now = System.nanoTime()
        if (lastTimeNs == 0L) lastTimeNs = now
        // The first frame gets dt 0. Long pauses are capped at 0.05 s so animation and easing
        // don't jump.
        val dt = ((now - lastTimeNs) / 1_000_000_000f).coerceAtMost(0.05f)
        lastTimeNs = now
        uTime += dt

        val target = if (flat) 1f else 0f
        // Exponential easing toward the target. At 60 fps the factor is 1−exp(−0.2) ≈ 0.18 of the
        // remaining gap per frame, and it snaps once within 0.001.
        uProgress += (target - uProgress) * (1.0 - exp(-12.0 * dt)).toFloat()
        if (abs(uProgress - target) < 0.001f) uProgress = target

        // Камера плавно переходит между 3D-видом и плоским видом
        val eyeY = 32f + 23f * uProgress
        // At full flatness the eye sits at (32, 55, 0.01), so it is close to overhead but never
        // exactly vertical above the target.
        val eyeZ = 32f - 31.99f * uProgress
        Matrix.setLookAtM(
            view, 0,
            32f, eyeY, eyeZ,
            0f, (1f - uProgress) * 8f, 0f,
            0f, 1f, 0f
        )
        Matrix.multiplyMM(vp, 0, proj, 0, view, 0)

        val gc = Themes.colorToRgb(theme.ground)
        ground.draw(vp, gc, uProgress)

        val lc = Themes.colorToRgb(theme.qrFlat)
        qrBlocks.draw(vp, uProgress, lc)

        // Branches vanish halfway through the blend. Butterflies and weather vanish earlier, at
        // 0.3.
        if (uProgress < 0.5f) branches.draw(vp)

        grass.draw(vp, uProgress, uTime)
        foliage.draw(vp, uProgress, uTime)

        if (uProgress < 0.3f) {
            if (currentSeason == 1) {
                butterflies.draw(vp, uTime, 1f)
            }
            if (currentSeason == 2) {
                rain.draw(vp, uTime, GRID)
                fallingLeaves.update(dt, uTime)
                fallingLeaves.draw(vp, uTime)
            }
        }
    }

    private companion object {
        /**
         * Index 0, or any index outside the list, yields null, and rebuild then keeps the theme's
         * own colour.
         */
        val paletteColors = listOf<Int?>(
            null,                // цвет темы
            0xFFAB47BC.toInt(),  // фиолетовая
            0xFFEF5350.toInt(),  // красная
            0xFFFFCA28.toInt(),  // золотая
            0xFF42A5F5.toInt(),  // голубая
            0xFFFFFFFF.toInt()   // моно
        )
    }
}
