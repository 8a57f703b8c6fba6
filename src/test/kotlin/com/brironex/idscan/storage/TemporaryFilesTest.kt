/*
 * Checks TemporaryFiles' clean-up of draft directories made under a JUnit temporary folder. A
 * fixed now is passed in, so ages never depend on the real clock. One test covers which children a
 * sweep erases, how retain and release shield a directory, and a missing root. The other shows
 * that each retain needs a matching discard before the directory is erased.
 */
package com.brironex.idscan.storage

import java.io.File
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class TemporaryFilesTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * Each child is a directory holding one ten-byte photo.jpg, with its modification time set to
     * the given instant. The default name is a random UUID, while "notes" shows how a differently
     * named folder is treated.
     */
    private fun child(root: File, name: String = UUID.randomUUID().toString(), modified: Long = now) =
        File(root, name).apply {
            mkdirs()
            File(this, "photo.jpg").writeBytes(ByteArray(10))
            setLastModified(modified)
        }

    private val now = 1_000_000_000_000L

    @Test fun sweepErasesExpiredAndRetiredButKeepsFreshRetainedAndForeign() {
        val root = temp.newFolder("drafts")
        // Exactly temporaryLifetimeMs old already counts as expired, while 1000 ms old is fresh.
        val old = now - temporaryLifetimeMs
        val expired = child(root, modified = old)
        val fresh = child(root, modified = now - 1000)
        val retained = child(root, modified = old)
        val foreign = child(root, "notes", modified = old)
        val retired = child(root, ".retired-x")
        TemporaryFiles.retain(retained)
        val seen = mutableListOf<File>()
        // Only the expired draft reaches the callback. The retired folder is deleted without being
        // reported, and the retained one survives although it is just as old.
        assertTrue(TemporaryFiles.sweep(root, all = false, now = now, overwrite = true) { seen += it })
        assertEquals(listOf(expired), seen)
        assertEquals(setOf(fresh.name, retained.name, foreign.name), root.list()!!.toSet())
        assertFalse(retired.exists())

        // all = true ignores age, so the fresh draft goes too, but a retained directory stays
        // until it is released.
        assertTrue(TemporaryFiles.cleanDrafts(root, all = true, now = now))
        assertEquals(setOf(retained.name, foreign.name), root.list()!!.toSet())
        TemporaryFiles.release(retained)
        assertTrue(TemporaryFiles.cleanDrafts(root, all = true, now = now))
        assertEquals(setOf(foreign.name), root.list()!!.toSet())
        // A root that does not exist still counts as success.
        assertTrue(TemporaryFiles.sweep(File(root, "missing"), all = true, now = now, overwrite = false))
    }

    @Test fun discardWaitsForTheLastUserThenErases() {
        val root = temp.newFolder("drafts")
        val draft = child(root)
        TemporaryFiles.retain(draft)
        TemporaryFiles.retain(draft)
        TemporaryFiles.discard(draft)
        assertTrue(draft.exists())
        // The second discard matches the second retain, so the draft leaves its path at once. The
        // root can still take time to empty, so the loop below polls for up to five seconds.
        TemporaryFiles.discard(draft)
        assertFalse(draft.exists())
        val deadline = System.currentTimeMillis() + 5000
        while (root.list()!!.isNotEmpty() && System.currentTimeMillis() < deadline) Thread.sleep(20)
        assertEquals(emptyList<String>(), root.list()!!.toList())
        // an unretained directory is discarded at once
        val other = child(root)
        TemporaryFiles.discard(other, overwrite = false)
        assertFalse(other.exists())
    }
}
