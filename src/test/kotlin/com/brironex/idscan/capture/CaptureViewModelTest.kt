/*
 * Exercises CaptureViewModel directly, without UI, with auto-correct off so only the original
 * photo files matter. takePhoto hands the test a file and a completion callback. The shoot helper
 * writes text into the file and either completes at once or keeps the callback in pending, so a
 * test can hold a capture open and finish or fail it later. The tests check that a running capture
 * or PDF job blocks other changes, that a swap needs both sides, and how a retake replaces one
 * side.
 */
package com.brironex.idscan.capture

import android.app.Application
import androidx.lifecycle.SavedStateHandle
import androidx.test.core.app.ApplicationProvider
import com.brironex.idscan.pdf.PdfOptions
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class CaptureViewModelTest {
    /**
     * Built on first use; a fresh SavedStateHandle means there is no restored state.
     */
    private val model by lazy {
        CaptureViewModel(ApplicationProvider.getApplicationContext<Application>(), SavedStateHandle(), PdfOptions(), autoCorrect = false)
    }
    private val state get() = model.state.value
    /**
     * Holds the completion callback of an unanswered shot, so the test decides when and how that
     * shot finishes.
     */
    private var pending: ((Boolean) -> Unit)? = null

    private fun shoot(text: String, answer: Boolean = true) = model.takePhoto { file, done ->
        file.writeText(text)
        if (answer) done(true) else pending = done
    }

    @Test fun aRunningCaptureRefusesAnotherAndSwapNeedsBothSides() {
        // The unanswered front shot keeps the model working, so the second takePhoto never reaches
        // its callback.
        shoot("front", answer = false)
        assertTrue(state.working)
        var asked = false
        model.takePhoto { _, _ -> asked = true }
        assertFalse(asked)
        pending!!(true)
        assertEquals(DocumentSide.Back, state.next)
        // With only the front taken, neither the swap nor this retake request changes the state.
        model.swapSides()
        model.requestRetake(DocumentSide.Front)
        assertFalse(state.swapped)
        assertNull(state.retake)
        shoot("back")
        // Once both sides exist the swap takes effect: the file written as "back" is now the
        // front.
        model.swapSides()
        assertEquals("back", state.photo(DocumentSide.Front)!!.original.readText())
        // While the PDF is being written, nothing may change the photos it uses.
        model.generatePdf()
        // While the PDF is busy, swap and retake are both ignored, leaving swapped true from
        // before.
        assertTrue(model.pdf.value.busy)
        model.swapSides()
        model.requestRetake(DocumentSide.Back)
        assertTrue(state.swapped)
        assertNull(state.retake)
    }

    @Test fun aRetakeReplacesOnlyItsSideAndCanBeCancelled() {
        shoot("front")
        shoot("back")
        val back = state.sides.back!!
        model.requestRetake(DocumentSide.Front)
        // A retake points next at the side being retaken even though both sides exist; cancelling
        // clears it.
        assertEquals(DocumentSide.Front, state.next)
        model.cancelRetake()
        assertNull(state.next)
        model.requestRetake(DocumentSide.Front)
        shoot("again")
        assertNull(state.retake)
        assertEquals("again", state.sides.front!!.readText())
        // The back file taken before the retake is left untouched.
        assertEquals("back", back.readText())
        // A failed capture keeps the retake open with its message.
        model.requestRetake(DocumentSide.Back)
        shoot("lost", answer = false)
        pending!!(false)
        assertEquals(DocumentSide.Back, state.next)
        assertTrue(state.error != null)
        // The failed shot leaves no temporary .pending file in the side's folder.
        assertEquals(emptyList<File>(), state.sides.back!!.parentFile!!.listFiles()!!.filter { it.name.endsWith(".pending") })
    }
}
