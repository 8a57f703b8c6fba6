package com.brironex.idscan.ui

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.onNodeWithTag
import com.brironex.idscan.stubs.Phone
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class SettingsJobsTest {
    @get:Rule val phone = Phone()

    // Job 2: the switches are stored, so they show as left after a restart.
    @Test fun cameraSwitchesPersistAcrossRestart() {
        phone.run("tap home_settings", "tap settings_section_Camera", "tap settings_flash", "tap settings_guides")
        // A restart: the activity comes back with new view models, which read what was stored.
        phone.rule.runOnUiThread { phone.activity.viewModelStore.clear() }
        phone.rule.activityRule.scenario.recreate()
        phone.run("wait 100")
        phone.rule.onNodeWithTag("settings_flash").assertIsOn()
        phone.rule.onNodeWithTag("settings_guides").assertIsOff()
        phone.rule.onNodeWithTag("settings_correction").assertIsOn()
    }

    // Job 3: chips follow the stored defaults; the name dialog refuses CON and stores a good name.
    @Test fun pdfDefaultsAndName() {
        phone.run("tap home_settings", "tap settings_section_Pdf", "tap settings_paper_A5", "tap settings_template_Compact")
        phone.rule.onNodeWithTag("settings_paper_A5").assertIsSelected()
        phone.rule.onNodeWithTag("settings_template_Compact").assertIsSelected()
        phone.run("tap settings_pdf_name", "type settings_name_input CON")
        phone.rule.onNodeWithTag("settings_name_confirm").assertIsNotEnabled()
        assertTrue(phone.texts().any { it.startsWith("Enter a name of up to 80") })
        phone.run("type settings_name_input My card.pdf", "tap settings_name_confirm")
        assertTrue(phone.texts().toString(), "Default name: My card" in phone.texts())
    }

    // Job 4: clearing history waits for the destructive confirm, then reports.
    @Test fun clearHistoryBehindConfirm() {
        phone.run("tap home_settings", "tap settings_section_Privacy", "tap settings_clear_history")
        assertTrue("Every PDF kept in Recent will be deleted from this device." in phone.texts())
        phone.run("tap Cancel")
        assertFalse("History cleared." in phone.texts())
        phone.run("tap settings_clear_history", "tap settings_confirm")
        assertTrue(phone.texts().toString(), "History cleared." in phone.texts())
    }

    // Job 5: the theme recolours the running app; Spanish switches the texts, English brings them back.
    @Test fun darkThemeAndSpanish() {
        phone.run("tap home_settings", "tap settings_section_Appearance", "tap theme_light")
        assertTrue(brightness() > 200)
        phone.run("tap theme_dark")
        assertTrue(brightness() < 60)
        phone.run("tap language_es")
        assertTrue(phone.texts().toString(), listOf("Apariencia", "Tema", "Oscuro").all { it in phone.texts() })
        phone.run("back", "back")
        assertTrue(phone.texts().toString(), "Escanear" in phone.texts())
        phone.run("tap home_settings", "tap settings_section_Appearance", "tap language_en")
        assertTrue(phone.texts().toString(), "Appearance" in phone.texts())
    }

    // Job 6: version text; the About notice opens and closes.
    @Test fun aboutNotice() {
        phone.run("tap home_settings", "tap settings_section_App")
        val about = "IDScan photographs both sides of an ID card and puts them into one PDF, offline and on this device."
        assertTrue("Version 1.0" in phone.texts())
        phone.run("tap About")
        assertTrue(about in phone.texts())
        phone.run("tap settings_confirm")
        assertFalse(about in phone.texts())
        assertEquals(1, phone.texts().count { it == "About" })
    }

    // Red of the window's left edge, where only the app's background shows.
    private fun brightness(): Int {
        var red = 0
        phone.rule.runOnUiThread {
            val decor = phone.activity.window.decorView
            val bitmap = Bitmap.createBitmap(decor.width, decor.height, Bitmap.Config.ARGB_8888)
            decor.draw(Canvas(bitmap))
            red = Color.red(bitmap.getPixel(2, decor.height / 2))
        }
        return red
    }
}
