/*
 * UI tests for the PDF options and result screens, each starting from toOptions, which imports the
 * two stub card photos and opens the options. They check that template, paper and document choices
 * change the page preview and can disable generation. They also check that the generated file
 * holds the planned pages, and that share, open, save and print hand the same bytes to other apps,
 * with the expected message once no PDF viewer remains. The last test turns history on and checks
 * that a saved PDF appears in Recent.
 */
package com.brironex.idscan.pdf

import android.content.ComponentName
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.assertIsNotEnabled
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithTag
import com.brironex.idscan.R
import com.brironex.idscan.stubs.Phone
import com.brironex.idscan.stubs.ShadowPrintManager
import com.tom_roush.pdfbox.pdmodel.PDDocument
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class PdfJobsTest {
    @get:Rule val phone = Phone()

    private val toOptions = arrayOf(
        "tap home_import", "tap import_pick", "pick stubs/card-front.jpg", "tap import_pick", "pick stubs/card-back.jpg",
        "tap continue_pdf",
    )

    private fun shows(id: Int) = phone.activity.getString(id) in phone.texts()

    /**
     * single fails if there is no generated.pdf under the cache or more than one.
     */
    private fun generated() = phone.activity.cacheDir.walk().single { it.name == "generated.pdf" }

    @Test fun optionsChangeTheLayoutPreview() {
        phone.run(*toOptions)
        // The default layout fits both sides on one A4 page; SeparatePages gives each side its
        // own.
        assertTrue("A4 · 1 page" in phone.texts())
        phone.run("tap pdf_template_SeparatePages")
        assertTrue("A4 · 2 pages" in phone.texts())
        // A5 with ActualSize and Id3 leaves no room, so generation is disabled.
        phone.run("tap pdf_paper_A5", "tap pdf_template_ActualSize", "tap pdf_document_Id3")
        assertTrue(shows(R.string.pdf_no_space))
        phone.rule.onNodeWithTag("generate_pdf").assertIsNotEnabled()
    }

    @Test fun generateWritesThePlannedPagesAndShowsThem() {
        phone.run(*toOptions, "tap pdf_template_SeparatePages", "tap generate_pdf")
        PDDocument.load(generated()).use { document ->
            assertEquals(listOf(1, 1), document.pages.map { page -> page.resources.xObjectNames.count(page.resources::isImageXObject) })
        }
        phone.rule.onNodeWithContentDescription("Page 1 of 2").assertExists()
        phone.run("tap pdf_next", "tap pdf_zoom_in")
        phone.rule.onNodeWithContentDescription("Page 2 of 2").assertExists()
        // After one zoom step the label reads 150%.
        assertTrue("150%" in phone.texts())
    }

    @Test fun shareOpenSaveAndPrintHandOverThePdf() {
        // Cleared first so the comparisons below see only what this run writes.
        val shared = File("target/phone/shared-Brironex-IDScan.pdf").apply { delete() }
        val opened = File("target/phone/opened-Brironex-IDScan.pdf").apply { delete() }
        phone.run(*toOptions, "tap generate_pdf", "tap pdf_share")
        val pdf = generated().readBytes()
        // The share intent is wrapped in a chooser; the inner intent carries the stream URI.
        val send = shadowOf(phone.activity).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = send.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        assertEquals("content://com.brironex.idscan.pdf", "${uri.scheme}://${uri.authority}")
        // Read permission is granted on the intent so the receiving app can open the URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // The PDF app stand-in read it through the provider, which refuses writing.
        assertArrayEquals(pdf, shared.readBytes())
        assertThrows(SecurityException::class.java) { phone.activity.contentResolver.openOutputStream(uri) }
        phone.run("tap pdf_more", "tap pdf_open")
        assertArrayEquals(pdf, opened.readBytes())

        val saved = File("target/phone/saved.pdf").absoluteFile.apply { delete() }
        // The save step answers the save picker with this file.
        phone.run("tap pdf_save", "save $saved")
        assertArrayEquals(pdf, saved.readBytes())
        assertTrue(shows(R.string.pdf_saved))

        phone.run("tap pdf_more", "tap pdf_print")
        val job = ShadowPrintManager.jobs.last()
        // Polls up to 100 times, 50 ms apart, about 5 seconds in all, until the print job has its
        // pages.
        repeat(100) { if (job.pages == null) phone.run("wait 50") }
        // The default template prints as a single page.
        PDDocument.load(job.file).use { assertEquals(1, it.numberOfPages) }

        // With no app that opens PDFs, the hand-off fails with its message.
        shadowOf(phone.activity.packageManager).removeActivity(ComponentName("com.brironex.idscan.stubs.pdfviewer", "Viewer"))
        phone.run("tap pdf_more", "tap pdf_open")
        assertTrue(shows(R.string.pdf_handoff_unavailable))
    }

    @Test fun saveToHistoryKeepsThePdfInRecent() {
        // History starts off, so it is turned on in the Privacy settings first.
        phone.run("tap home_settings", "tap settings_section_Privacy", "tap settings_history", "back", "back")
        phone.run(*toOptions, "tap generate_pdf", "tap history_save")
        assertTrue(shows(R.string.history_saved))
        // Backs out to home, confirming the discard, then opens Recent.
        phone.run("back", "back", "back", "tap discard_confirm", "tap home_recent")
        assertTrue("Brironex-IDScan.pdf" in phone.texts())
    }
}
