package com.brironex.idscan.capture

import java.io.ByteArrayInputStream
import java.io.File
import java.io.IOException
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertNotEquals
import org.junit.Assert.assertNotNull
import org.junit.Assert.assertNull
import org.junit.Assert.assertThrows
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CaptureDraftTest {
    @get:Rule val tmp = TemporaryFolder()

    private fun CaptureDraft.staged(text: String = "photo") = newStagingFile().apply { writeText(text) }

    @Test fun commitTakesOnlyTheNextSideFromItsOwnDirectory() {
        val draft = CaptureDraft(File(tmp.root, "draft"))
        assertThrows(IOException::class.java) { draft.commit(DocumentSide.Back, draft.staged()) }
        assertThrows(IOException::class.java) { draft.commit(DocumentSide.Front, draft.staged("")) }
        assertThrows(IOException::class.java) { draft.commit(DocumentSide.Front, tmp.newFile().apply { writeText("x") }) }
        draft.commit(DocumentSide.Front, draft.staged())
        assertEquals(DocumentSide.Back, draft.read().next)
        assertThrows(IOException::class.java) { draft.commit(DocumentSide.Front, draft.staged()) }
        draft.commit(DocumentSide.Back, draft.staged())
        assertNull(draft.read().next)
    }

    @Test fun replaceNeedsTheSideAndDropsItsCorrection() {
        val draft = CaptureDraft(File(tmp.root, "draft"))
        assertThrows(IOException::class.java) { draft.replace(DocumentSide.Front, draft.staged()) }
        draft.commit(DocumentSide.Front, draft.staged("old"))
        val front = draft.read().front!!
        val before = front.photoRevision()
        assertNotNull(draft.commitCorrection(DocumentSide.Front, draft.staged("straight")))
        assertNull(draft.commitCorrection(DocumentSide.Back, draft.staged("straight")))
        draft.replace(DocumentSide.Front, draft.staged("new"))
        assertEquals("new", front.readText())
        assertNotEquals(before, front.photoRevision())
        assertNull(draft.corrected(DocumentSide.Front))
    }

    @Test fun copyPhotoStopsPastTheLimit() {
        val out = tmp.newFile()
        copyPhoto(ByteArrayInputStream(ByteArray(10)), out, limit = 10)
        assertEquals(10L, out.length())
        assertThrows(PhotoTooLarge::class.java) { copyPhoto(ByteArrayInputStream(ByteArray(11)), out, limit = 10) }
        assertFalse(out.length() > 10)
    }
}
