package com.example.magictree

import android.content.Context
import android.content.Intent
import android.content.res.ColorStateList
import android.graphics.Color
import android.os.Bundle
import android.util.Base64
import android.util.Log
import android.view.View
import android.view.inputmethod.InputMethodManager
import android.widget.Toast
import androidx.appcompat.app.AppCompatActivity
import com.google.android.material.button.MaterialButtonToggleGroup
import com.google.android.material.chip.Chip
import com.google.android.material.chip.ChipGroup
import com.google.android.material.textfield.TextInputEditText
import com.google.android.material.textfield.TextInputLayout

class MainActivity : AppCompatActivity() {

    private lateinit var glView: MagicTreeGLSurfaceView
    private lateinit var urlInput: TextInputEditText
    private lateinit var urlLayout: TextInputLayout
    private lateinit var seasonGroup: MaterialButtonToggleGroup
    private lateinit var paletteGroup: ChipGroup
    private lateinit var paletteScroll: View

    /**
     * Season index from 0 to 2, mapped to the Spring, Summer and Fall buttons.
     */
    private var currentSeason = 0
    /**
     * -1 means the default chip; 1 to 5 index the non-null entries of paletteColors.
     */
    private var currentPalette = -1
    private var currentUrl = "https://magictree.example"

    // Index 0 is the default palette (no custom color)
    private val paletteColors = listOf(
        null,
        0xFFAB47BC.toInt(), 0xFFEF5350.toInt(),
        0xFFFFCA28.toInt(), 0xFF42A5F5.toInt(), 0xFFFFFFFF.toInt()
    )

    override fun onCreate(savedInstanceState: Bundle?) {
        super.onCreate(savedInstanceState)
        setContentView(R.layout.activity_main)

        glView = findViewById(R.id.glView)
        urlInput = findViewById(R.id.urlInput)
        urlLayout = findViewById(R.id.urlLayout)
        seasonGroup = findViewById(R.id.seasonGroup)
        paletteGroup = findViewById(R.id.paletteGroup)
        paletteScroll = findViewById(R.id.paletteScroll)

        // Blank input is ignored, so the renderer keeps its previous URL.
        findViewById<View>(R.id.goBtn).setOnClickListener {
            val text = urlInput.text.toString().trim()
            if (text.isNotEmpty()) {
                // ЛИМИТ 300 СИМВОЛОВ
                if (text.length > 300) {
                    Toast.makeText(this, "Текст обрезан до 300 символов для четкого QR-кода", Toast.LENGTH_SHORT).show()
                    // The shortened text is written back into the field, so the user sees exactly
                    // what the renderer gets.
                    val trimmed = text.take(300)
                    urlInput.setText(trimmed)
                    currentUrl = trimmed
                } else {
                    currentUrl = text
                }
                glView.renderer.setUrl(currentUrl)
                hideKeyboard()
            }
        }

        findViewById<View>(R.id.shareBtn).setOnClickListener {
            shareLink()
        }

        // The toggle group also reports buttons being unchecked; only the newly checked button
        // changes state.
        seasonGroup.addOnButtonCheckedListener { _, checkedId, isChecked ->
            if (!isChecked) return@addOnButtonCheckedListener
            currentSeason = when (checkedId) {
                R.id.btnSpring -> 0
                R.id.btnSummer -> 1
                R.id.btnFall -> 2
                else -> 0
            }
            // Outside Spring, any chosen palette is dropped and the default chip is checked again.
            if (currentSeason != 0) {
                currentPalette = -1
                if (paletteGroup.checkedChipId != R.id.chipDefault)
                    paletteGroup.check(R.id.chipDefault)
            }
            glView.renderer.setSeason(currentSeason)
            updatePalettesVisibility()
        }

        // The chips must exist before updateUIFromState, which may check one of them by position.
        setupPalettes()

        findViewById<Chip>(R.id.chipDefault).setOnCheckedChangeListener { _, isChecked ->
            if (isChecked) {
                currentPalette = -1
                glView.renderer.setPalette(currentPalette)
            }
        }

        updateUIFromState()
        glView.renderer.setUrl(currentUrl)
        // Runs last, so settings from a launch link replace the defaults set just above.
        handleIntent(intent)
    }

    private fun setupPalettes() {
        // Starts at 1 to skip the null default entry, so the !! on the next line cannot fail.
        for (i in 1 until paletteColors.size) {
            val colorValue = paletteColors[i]!!
            val chip = Chip(this).apply {
                text = ""
                isCheckable = true
                setChipBackgroundColorResource(android.R.color.transparent)
                chipBackgroundColor = ColorStateList.valueOf(colorValue)
                chipStrokeWidth = 3f
                chipStrokeColor = ColorStateList.valueOf(Color.parseColor("#D0D0D0"))
                // Each chip needs a generated id because the group is checked by id, both on tap
                // and from updateUIFromState.
                id = View.generateViewId()
            }
            chip.setOnCheckedChangeListener { _, isChecked ->
                if (isChecked) {
                    currentPalette = i
                    glView.renderer.setPalette(currentPalette)
                }
            }
            paletteGroup.addView(chip)
        }
    }

    private fun updateUIFromState() {
        urlInput.setText(currentUrl)
        when (currentSeason) {
            0 -> seasonGroup.check(R.id.btnSpring)
            1 -> seasonGroup.check(R.id.btnSummer)
            2 -> seasonGroup.check(R.id.btnFall)
        }
        if (currentPalette == -1) {
            paletteGroup.check(R.id.chipDefault)
        } else if (paletteGroup.childCount > currentPalette) {
            // Takes the child at position currentPalette, so palette i is the i-th child of the
            // group; the size check above skips a palette with no matching child.
            val chip = paletteGroup.getChildAt(currentPalette)
            paletteGroup.check(chip.id)
        }
        updatePalettesVisibility()
    }

    private fun updatePalettesVisibility() {
        paletteScroll.visibility = if (currentSeason == 0) View.VISIBLE else View.GONE
    }

    private fun hideKeyboard() {
        val imm = getSystemService(Context.INPUT_METHOD_SERVICE) as InputMethodManager
        // Uses the field's window token, so the keyboard opened for this field is hidden, and then
        // the field loses focus.
        imm.hideSoftInputFromWindow(urlInput.windowToken, 0)
        urlInput.clearFocus()
    }

    private fun encodeLink(): String {
        // Shifts -1..5 to one digit 0..6. Example: season 1 with the default palette and URL "ab"
        // gives raw "10ab".
        val paletteCode = currentPalette + 1
        val raw = "$currentSeason$paletteCode$currentUrl"
        val b64 = Base64.encodeToString(raw.toByteArray(Charsets.UTF_8), Base64.URL_SAFE or Base64.NO_WRAP)
        // URL-safe Base64 with the '=' padding trimmed, so the payload uses only letters, digits,
        // '-' and '_', the characters the regex in handleIntent accepts.
        return "magictree://s/${b64.trimEnd('=')}"
    }

    private fun shareLink() {
        val link = encodeLink()
        val intent = Intent(Intent.ACTION_SEND).apply {
            type = "text/plain"
            putExtra(Intent.EXTRA_TEXT, link)
        }
        startActivity(Intent.createChooser(intent, "Поделиться ссылкой"))
    }

    override fun onNewIntent(intent: Intent) {
        super.onNewIntent(intent)
        handleIntent(intent)
    }

    private fun handleIntent(intent: Intent?) {
        // Any intent that is not a VIEW with data, such as a normal launcher start, leaves the
        // state unchanged.
        if (intent?.action != Intent.ACTION_VIEW) return
        val data = intent.data ?: return
        Log.d("MagicTree", "App Link: $data")
        
        val link = data.toString()
        val sRegex = Regex("/s/([A-Za-z0-9_-]+)")
        val match = sRegex.find(link)
        val base64Str = match?.groupValues?.get(1) ?: return
        if (base64Str.isBlank()) return

        val decoded = try {
            val standardBase64 = base64Str.replace('-', '+').replace('_', '/')
            // Puts back the padding that encodeLink trimmed. Example: a length of 10 gives (4 - 2)
            // % 4 = 2 '=' characters, and a length of 8 gives 0.
            val padding = (4 - standardBase64.length % 4) % 4
            val paddedBase64 = standardBase64 + "=".repeat(padding)
            
            String(Base64.decode(paddedBase64, Base64.DEFAULT), Charsets.UTF_8)
        } catch (e: Exception) { null }
        
        // Needs two digit characters plus at least one character of URL text.
        if (decoded != null && decoded.length >= 3) {
            // A non-digit gives season 0; a non-digit palette character gives 1 - 1 = 0. Example:
            // "10ab" gives season 1, palette -1 and URL "ab".
            val s = decoded[0].digitToIntOrNull() ?: 0
            val p = (decoded[1].digitToIntOrNull() ?: 1) - 1
            val url = decoded.substring(2)
            
            currentSeason = s.coerceIn(0, 2)
            currentPalette = p.coerceIn(-1, 5)
            // The decoded URL is used without the 300-character limit applied by the Go button.
            currentUrl = url
            
            updateUIFromState()
            // After updateUIFromState, whose season listener resets the palette outside Spring.
            glView.renderer.setSeason(currentSeason)
            glView.renderer.setPalette(currentPalette)
            glView.renderer.setUrl(currentUrl)
            
            Toast.makeText(this, "Настройки загружены из ссылки", Toast.LENGTH_SHORT).show()
        }
    }
}
