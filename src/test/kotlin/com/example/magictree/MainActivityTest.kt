/*
 * Drives MainActivity end to end under Robolectric with the recording GL shadows. Each test
 * launches the activity with a launcher or link intent and works the UI through its views. It then
 * calls startSurface and drawFrame on the renderer and checks the recorded draws, keyed by scene
 * part, together with toasts, the chooser intent and the foliage upload. Links are built as base64
 * payloads: the first character is the season, the second is the palette code and the rest is the
 * text.
 */
package com.example.magictree

import android.content.Intent
import android.net.Uri
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.inputmethod.InputMethodManager
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import java.util.Base64
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowToast

@RunWith(RobolectricTestRunner::class)
@Config(shadows = [RecordingGLES20::class, RecordingGLES30::class])
class MainActivityTest {

    /**
     * setup() takes the activity through create, start and resume, so its views are laid out and
     * its intent has been handled before a test reads them.
     */
    private fun launch(intent: Intent = Intent(Intent.ACTION_MAIN).addCategory(Intent.CATEGORY_LAUNCHER)): ActivityController<MainActivity> =
        Robolectric.buildActivity(MainActivity::class.java, intent).setup()

    private fun link(payload: String) =
        Intent(Intent.ACTION_VIEW, Uri.parse("magictree://s/" + Base64.getUrlEncoder().withoutPadding().encodeToString(payload.toByteArray())))

    private val MainActivity.renderer get() = findViewById<MagicTreeGLSurfaceView>(R.id.glView).renderer
    private val MainActivity.field get() = findViewById<TextInputEditText>(R.id.urlInput)
    private val MainActivity.palette get() = findViewById<ChipGroup>(R.id.paletteGroup)
    private val MainActivity.checkedSeason get() = findViewById<MaterialButtonToggleGroup>(R.id.seasonGroup).checkedButtonId
    private val MainActivity.checkedChip get() = palette.indexOfChild(palette.findViewById(palette.checkedChipId))
    private val MainActivity.paletteShown get() = findViewById<View>(R.id.paletteScroll).visibility == View.VISIBLE

    /** The link that Share hands to the chooser. */
    private fun MainActivity.share(): String {
        findViewById<View>(R.id.shareBtn).performClick()
        val chooser = shadowOf(this).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        val send = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(Intent.ACTION_SEND, send.action)
        assertEquals("text/plain", send.type)
        return send.getStringExtra(Intent.EXTRA_TEXT)!!
    }

    /** The 3D colour of leaf i. */
    private fun leafColor(i: Int) = FloatArray(3) { leaves().get(i * 12 + 6 + it) }

    @Test
    fun startShowsTheFieldSpringAndPaletteAndTheSceneOfTheFieldText() {
        val activity = launch().get()
        assertEquals("https://magictree.example", activity.field.text.toString())
        assertEquals(R.id.btnSpring, activity.checkedSeason)
        assertTrue(activity.paletteShown)
        assertEquals(6, activity.palette.childCount)
        assertEquals(R.id.chipDefault, activity.palette.getChildAt(0).id)
        assertEquals(0, activity.checkedChip)

        activity.renderer.startSurface()
        // The QR blocks are drawn as one instance per dark module, so the instance count shows
        // which text the scene was built from.
        assertEquals(darkModules("https://magictree.example"), activity.renderer.drawFrame().getValue("qrBlocks").instances)
    }

    @Test
    fun aFrameDrawsEveryPartOfTheScene() {
        val renderer = launch().get().renderer
        renderer.startSurface()
        val frame = renderer.drawFrame()
        // drawFrame keys draws by vertex array, so a part appears here only if it drew this frame;
        // in spring, rain, butterflies and falling leaves draw nothing.
        assertEquals(setOf("ground", "qrBlocks", "branches", "grass", "foliage"), frame.keys)
        assertEquals(36, frame.getValue("ground").count)
        assertEquals(850, frame.getValue("branches").instances)
        assertEquals(150_000, frame.getValue("foliage").count)
        val grass = frame.getValue("grass").instances
        assertTrue(grass > 0 && grass % 4 == 0)
    }

    @Test
    fun goRebuildsTheSceneFromTheTrimmedTextAndCutsItTo300() {
        val activity = launch().get()
        activity.renderer.startSurface()
        activity.renderer.drawFrame()
        val go = activity.findViewById<View>(R.id.goBtn)

        val keyboard = activity.getSystemService(InputMethodManager::class.java)
        // The keyboard is shown first so that the check below proves Go hides it.
        keyboard.showSoftInput(activity.field, 0)
        activity.field.setText("  hello tree  ")
        go.performClick()
        assertFalse(shadowOf(keyboard).isSoftInputVisible)
        assertEquals(darkModules("hello tree"), activity.renderer.drawFrame().getValue("qrBlocks").instances)

        // Blank text after trimming is ignored, and the scene keeps "hello tree".
        activity.field.setText("   ")
        go.performClick()
        assertEquals(darkModules("hello tree"), activity.renderer.drawFrame().getValue("qrBlocks").instances)

        // The text is 301 characters long: Go cuts it to 300, writes the cut text back into the
        // field, shows the toast, and builds the QR from the cut text.
        val long = "x".repeat(299) + "yz"
        activity.field.setText(long)
        go.performClick()
        assertEquals(long.take(300), activity.field.text.toString())
        assertEquals("Текст обрезан до 300 символов для четкого QR-кода", ShadowToast.getTextOfLatestToast())
        assertEquals(darkModules(long.take(300)), activity.renderer.drawFrame().getValue("qrBlocks").instances)
    }

    @Test
    fun seasonsSwitchParticlesAndLeavingSpringResetsThePalette() {
        val activity = launch().get()
        activity.renderer.startSurface()
        // Chip 3 is chosen in spring, so the reset caused by leaving spring can be seen.
        activity.palette.getChildAt(3).performClick()
        assertEquals(3, activity.checkedChip)

        // Summer hides the palette, resets it to chip 0 and adds butterflies without rain or
        // falling leaves; fall is the reverse.
        activity.findViewById<View>(R.id.btnSummer).performClick()
        assertFalse(activity.paletteShown)
        assertEquals(0, activity.checkedChip)
        val summer = activity.renderer.drawFrame()
        assertEquals(34, summer.getValue("butterflies").instances)
        assertFalse("rain" in summer || "fallingLeaves" in summer)

        activity.findViewById<View>(R.id.btnFall).performClick()
        val fall = activity.renderer.drawFrame()
        assertEquals(350, fall.getValue("rain").count)
        assertEquals(45, fall.getValue("fallingLeaves").instances)
        assertFalse("butterflies" in fall)

        activity.findViewById<View>(R.id.btnSpring).performClick()
        assertTrue(activity.paletteShown)
        // Back in spring the palette shows again and every particle part stops drawing.
        assertTrue(activity.renderer.drawFrame().keys.none { it in setOf("rain", "fallingLeaves", "butterflies") })
    }

    @Test
    fun aColourChipTintsTheLeavesAndTheDefaultChipBringsBackTheTheme() {
        val activity = launch().get()
        activity.renderer.startSurface()
        val purple = Themes.colorToRgb(0xFFAB47BC.toInt())

        activity.palette.getChildAt(1).performClick()
        activity.renderer.drawFrame()
        // The first 1000 leaves must each come within 0.2 per channel of the chip's purple; the 3D
        // tint moves only 80% of the way, so some of the theme colour remains.
        for (i in 0 until 1000) for (c in 0..2) assertEquals(purple[c], leafColor(i)[c], 0.2f)

        activity.palette.getChildAt(0).performClick()
        activity.renderer.drawFrame()
        val spring = Themes.SEASONS[0].foliage.map { Themes.colorToRgb(it).toList() }
        // The default chip drops the tint: each leaf colour is exactly one of spring's foliage
        // colours.
        for (i in 0 until 1000) assertTrue(leafColor(i).toList() in spring)
    }

    @Test
    fun aTapFlattensTheSceneAndAnotherTapBringsBackTheTree() {
        val activity = launch().get()
        val renderer = activity.renderer
        val glView = activity.findViewById<View>(R.id.glView)
        // A tap is a DOWN followed by an UP at the same point on the GL view.
        fun tap() = listOf(MotionEvent.ACTION_DOWN, MotionEvent.ACTION_UP).forEach {
            glView.dispatchTouchEvent(MotionEvent.obtain(0, SystemClock.uptimeMillis(), it, 500f, 500f, 0))
        }
        // The renderer eases by real time, at most 0.05 s a frame: 45%, 70%, 83% ... of the way.
        fun frameAfter50ms(): Map<String, GlDraw> { Thread.sleep(50); return renderer.drawFrame() }

        // Summer is chosen before the surface starts, so the first frame already has butterflies.
        activity.findViewById<View>(R.id.btnSummer).performClick()
        renderer.startSurface()
        assertTrue("butterflies" in renderer.drawFrame())

        tap()
        // After the first tap, butterflies stop at once while the branches still draw for one more
        // 50 ms frame and are gone by the next; ten more frames let the easing finish.
        val past03 = frameAfter50ms()
        assertFalse("butterflies" in past03)
        assertTrue("branches" in past03)
        assertFalse("branches" in frameAfter50ms())
        repeat(10) { frameAfter50ms() }

        tap()
        // The second tap brings the branches back only from the second frame onward, and
        // butterflies return only once the easing has settled.
        assertFalse("branches" in frameAfter50ms())
        val back = frameAfter50ms()
        assertTrue("branches" in back)
        assertFalse("butterflies" in back)
        repeat(10) { frameAfter50ms() }
        assertTrue("butterflies" in renderer.drawFrame())
    }

    @Test
    fun shareSendsSeasonPaletteAndTextAndItsLinkOpensTheSameState() {
        val activity = launch().get()
        activity.palette.getChildAt(2).performClick()
        activity.field.setText("abc")
        activity.findViewById<View>(R.id.goBtn).performClick()
        val shared = activity.share()
        // Chip 2 is written as the palette character '3', after season '0', followed by the text
        // sent with Go.
        assertEquals(link("03abc").data.toString(), shared)

        val opened = launch(Intent(Intent.ACTION_VIEW, Uri.parse(shared))).get()
        assertEquals("abc", opened.field.text.toString())
        assertEquals(2, opened.checkedChip)
        // Opening the shared link and sharing again gives back the same link, so the round trip
        // keeps season, palette and text.
        assertEquals(shared, opened.share())
    }

    @Test
    fun aLinkRestoresTheStateAtLaunchAndInTheRunningActivity() {
        val controller = launch(link("04hello"))
        val activity = controller.get()
        assertEquals("hello", activity.field.text.toString())
        assertEquals(R.id.btnSpring, activity.checkedSeason)
        assertEquals(3, activity.checkedChip)
        assertEquals("Настройки загружены из ссылки", ShadowToast.getTextOfLatestToast())
        activity.renderer.startSurface()
        assertEquals(darkModules("hello"), activity.renderer.drawFrame().getValue("qrBlocks").instances)

        // A link delivered to the running activity updates the field, the season buttons and the
        // scene without a relaunch: season '2' is fall, which hides the palette and draws rain.
        controller.newIntent(link("20world"))
        assertEquals("world", activity.field.text.toString())
        assertEquals(R.id.btnFall, activity.checkedSeason)
        assertFalse(activity.paletteShown)
        val frame = activity.renderer.drawFrame()
        assertEquals(darkModules("world"), frame.getValue("qrBlocks").instances)
        assertEquals(350, frame.getValue("rain").count)
    }

    @Test
    fun linkRules() {
        // Too short after decoding, or no /s/ part: nothing changes and no toast is shown.
        for (intent in listOf(link("1a"), Intent(Intent.ACTION_VIEW, Uri.parse("magictree://x/MTFhYmM")))) {
            val activity = launch(intent).get()
            assertEquals("https://magictree.example", activity.field.text.toString())
            assertEquals(R.id.btnSpring, activity.checkedSeason)
            assertNull(ShadowToast.getTextOfLatestToast())
        }
        // Non-digit season and palette code give season 0 and palette 0.
        assertEquals(link("01abc").data.toString(), launch(link("xyabc")).get().share())
        // Season and palette are kept within range.
        val clamped = launch(link("99abc")).get()
        assertEquals(R.id.btnFall, clamped.checkedSeason)
        assertEquals(5, launch(link("09abc")).get().checkedChip)
        // Outside Spring the palette falls back to the default in the UI and in the renderer.
        val summer = launch(link("13abc")).get()
        assertEquals(0, summer.checkedChip)
        summer.renderer.startSurface()
        summer.renderer.drawFrame()
        val summerColours = Themes.SEASONS[1].foliage.map { Themes.colorToRgb(it).toList() }
        assertTrue(leafColor(0).toList() in summerColours)
    }
}
