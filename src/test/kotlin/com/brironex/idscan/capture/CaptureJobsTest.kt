/*
 * Drives the capture flow end to end through the Phone rule, which runs scripted steps such as
 * tap, pick, permit and wait, then checks the strings on screen and the draft files under the
 * cache directory. Each test starts at home and reaches a finished front-and-back capture, either
 * with the camera or by importing two files. The draft listing shows which photo files the flow
 * writes or erases. The tests cover the permission prompt and flash toggle, a refused import, the
 * auto-correct setting, and discarding after back navigation and activity recreation.
 */
package com.brironex.idscan.capture

import androidx.compose.ui.test.onNodeWithTag
import androidx.lifecycle.ViewModelProvider
import com.brironex.idscan.R
import com.brironex.idscan.stubs.Phone
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.GraphicsMode

@RunWith(RobolectricTestRunner::class)
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class CaptureJobsTest {
    /**
     * A JUnit rule, so each test gets a fresh activity; every step and text lookup below goes
     * through it.
     */
    @get:Rule val phone = Phone()

    private fun text(id: Int) = phone.activity.getString(id)
    /**
     * True when the resolved string is among the texts phone.texts() reports.
     */
    private fun shows(id: Int) = text(id) in phone.texts()
    /**
     * Imports the front and then the back from the bundled stub photos; tests that need a finished
     * capture spread it into phone.run with *.
     */
    private val importBoth = arrayOf("tap home_import", "tap import_pick", "pick stubs/card-front.jpg", "tap import_pick", "pick stubs/card-back.jpg")

    // Draft files still in use (discarded drafts are renamed before they are erased).
    private fun draftFiles() = File(phone.activity.cacheDir, "idscan-drafts").walk()
        .filter { it.isFile && "/.retired-" !in it.path }.map { it.name }.toList()

    @Test fun scanFrontAndBackWithTheCamera() {
        phone.run("camera stubs/card-front.jpg", "tap home_scan")
        assertTrue(shows(R.string.camera_permission))
        // The permission prompt comes before any capture step, and the wait gives the preview time
        // to show the front step and the vision result checked next.
        phone.run("tap camera_allow", "permit yes", "wait 600")
        assertTrue(shows(R.string.capture_front_step))
        phone.rule.onNodeWithTag("vision_result").assertExists()
        phone.run("tap capture_flash")
        assertTrue(shows(R.string.flash_off))
        // Each shot moves the step on: front, then back, then complete.
        phone.run("tap capture_photo", "wait 300")
        assertTrue(shows(R.string.capture_back_step))
        phone.run("tap capture_photo", "wait 300")
        assertTrue(shows(R.string.capture_complete))
        // containsAll rather than equality, since the draft folder can also hold straightened
        // copies beside the two photos.
        assertTrue(draftFiles().containsAll(listOf("front.photo", "back.photo")))
    }

    @Test fun importTwoPhotosAfterARefusedFile() {
        val notes = File.createTempFile("notes", ".txt").apply { writeText("not a photo") }
        phone.run("tap home_import", "tap import_pick", "pick stubs/card-front.jpg", "tap import_pick", "pick $notes")
        assertTrue(shows(R.string.photo_invalid))
        assertTrue(shows(R.string.import_back))
        phone.run("tap import_pick", "pick stubs/card-back.jpg")
        assertTrue(shows(R.string.capture_complete))
        assertTrue(shows(R.string.side_front) && shows(R.string.side_back))
    }

    @Test fun straightenedCopyOnlyWithAutoCorrect() {
        phone.run(*importBoth)
        // CaptureViewModel lives in a store owned by the activity's CaptureScope view model, so
        // going through both providers reaches the same instance the screens use.
        val capture = ViewModelProvider(ViewModelProvider(phone.activity)[CaptureScope::class.java])[CaptureViewModel::class.java]
        for (side in DocumentSide.entries) {
            val photo = capture.state.value.photo(side)!!
            // The review renders the straightened copy.
            assertNotNull(photo.automatic)
            assertTrue(photo.edits.useAutoCrop)
        }
        // Two sides, one straightened copy each, while auto-correct is on.
        assertEquals(2, draftFiles().count { it.endsWith(".rectified.jpg") })
        // Discards this capture, toggles the correction setting in the Camera section and returns
        // home; importing again must then write no straightened copies.
        phone.run("back", "tap discard_confirm", "tap home_settings", "tap settings_section_Camera", "tap settings_correction", "back", "back")
        phone.run(*importBoth)
        assertTrue(shows(R.string.capture_complete))
        assertEquals(0, draftFiles().count { it.endsWith(".rectified.jpg") })
    }

    @Test fun backStepsOutThenDiscardingEmptiesTheNextScan() {
        // Back from the PDF options returns to the completed review instead of leaving the
        // capture.
        phone.run(*importBoth, "tap continue_pdf", "back")
        assertTrue(shows(R.string.capture_complete))
        phone.run("tap edit_back", "back")
        assertTrue(shows(R.string.capture_complete))
        // Recreating the activity checks that the capture survives it; back must then still ask
        // before discarding.
        phone.rule.activityRule.scenario.recreate()
        phone.run("back")
        assertTrue(shows(R.string.discard_capture))
        phone.run("tap discard_confirm", "tap home_import")
        assertTrue(shows(R.string.import_front))
        // The wait lets discarded drafts be erased before the files are listed.
        phone.run("wait 100")
        assertFalse(draftFiles().any { it.endsWith(".photo") })
    }
}
