/*
 * Unit tests for filterHistory and HistoryStore, the history layer beneath the Recent screen.
 * filterHistory takes entries, a query, a name-sort flag and a locale. The test checks trimming,
 * matching without case or accents, and date or collator order with a tie-break. HistoryStore
 * keeps each saved PDF in its own folder under a root, named by its id, holding document.pdf and
 * metadata.json. The tests cover add, list, rename, delete and clear, the IOException raised for
 * bad names, empty files or bad ids, and how list skips or erases damaged and leftover folders.
 */
package com.brironex.idscan.history

import com.brironex.idscan.pdf.PdfResult
import com.brironex.idscan.pdf.PdfTemplate
import java.io.File
import java.io.IOException
import java.util.Locale
import java.util.UUID
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class HistoryRulesTest {
    @get:Rule val temp = TemporaryFolder()

    /**
     * The id defaults to the name; the file, one page and the Classic template don't affect
     * filtering.
     */
    private fun entry(name: String, createdAt: Long, id: String = name) =
        HistoryEntry(id, PdfResult(File(name), name, 1), createdAt, PdfTemplate.Classic, 1)

    @Test fun filterSearchesWithoutCaseOrAccentsAndSortsByDateOrName() {
        val entries = listOf(entry("Zulu.pdf", 1), entry("Álvaro.pdf", 2), entry("beta.pdf", 3), entry("Résumé card.pdf", 4))
        fun names(query: String, byName: Boolean) =
            filterHistory(entries, query, byName, Locale.ENGLISH).map { it.result.fileName }
        // A blank query keeps every entry; date order puts the highest createdAt first.
        assertEquals(listOf("Résumé card.pdf", "beta.pdf", "Álvaro.pdf", "Zulu.pdf"), names("  ", false))
        // Name order uses the collator, so Álvaro sorts among the A names and case doesn't split
        // beta from the capitals.
        assertEquals(listOf("Álvaro.pdf", "beta.pdf", "Résumé card.pdf", "Zulu.pdf"), names("", true))
        // The query is trimmed and compared without case or accents, so " RESUME " finds Résumé.
        assertEquals(listOf("Résumé card.pdf"), names(" RESUME ", false))
        assertEquals(listOf("Álvaro.pdf"), names("alv", true))
        assertEquals(emptyList<String>(), names("pdfx", false))
        // equal names under the collator fall back to newest first
        val twins = listOf(entry("Scan.pdf", 1, "a"), entry("scan.pdf", 5, "b"))
        assertEquals(listOf("b", "a"), filterHistory(twins, "", true, Locale.ENGLISH).map { it.id })
    }

    private fun pdf(name: String, bytes: Int = 64) =
        PdfResult(temp.newFile().apply { writeBytes(ByteArray(bytes) { 1 }) }, name, 2)

    @Test fun storeAddsListsRenamesDeletesAndClears() {
        val root = File(temp.root, "history")
        val store = HistoryStore(root)
        assertEquals(emptyList<HistoryEntry>(), store.list())
        // A name without .pdf gets the extension added, as the listing below shows.
        store.add(pdf("front"), PdfTemplate.Compact, now = 10)
        store.add(pdf("back.pdf", 100), PdfTemplate.ActualSize, now = 20)
        val listed = store.list().sortedBy { it.createdAt }
        assertEquals(listOf("front.pdf", "back.pdf"), listed.map { it.result.fileName })
        // bytes reflects the stored document's size.
        assertEquals(listOf(64L, 100L), listed.map { it.bytes })
        assertEquals(listOf(PdfTemplate.Compact, PdfTemplate.ActualSize), listed.map { it.template })
        assertEquals(listOf(2, 2), listed.map { it.result.pages })
        // A slash in the name and an empty document are both refused, and neither leaves a folder
        // behind, so root still holds two.
        assertFailsIO { store.add(pdf("bad/name"), PdfTemplate.Classic) }
        assertFailsIO { store.add(pdf("empty", 0), PdfTemplate.Classic) }
        assertEquals(2, root.list()!!.size)

        val first = listed[0].id
        // Surrounding spaces are trimmed and .pdf is added, while the creation time stays 10.
        store.rename(first, " renamed ")
        // A reserved device name and an id that climbs out of the root are both refused.
        assertFailsIO { store.rename(first, "CON") }
        assertFailsIO { store.rename("../$first", "x") }
        assertEquals(setOf("renamed.pdf", "back.pdf"), store.list().map { it.result.fileName }.toSet())
        assertEquals(10L, store.list().first { it.id == first }.createdAt)

        store.delete(first)
        // Deleting an id that is already gone throws nothing.
        store.delete(first)
        assertEquals(listOf("back.pdf"), store.list().map { it.result.fileName })
        store.clear()
        assertEquals(emptyList<HistoryEntry>(), store.list())
        // clear removes the root itself and leaves no .history-deleted- folders beside it.
        assertFalse(root.exists())
        assertEquals(emptyList<String>(), temp.root.list()!!.filter { it.startsWith(".history-deleted-") })
    }

    @Test fun storeSkipsDamagedEntriesAndErasesLeftovers() {
        val root = File(temp.root, "history")
        val store = HistoryStore(root)
        store.add(pdf("good"), PdfTemplate.Classic)
        val good = root.list()!!.single()
        // Writes a folder with a document of the given size and, unless metadata is null, a
        // metadata.json; the name defaults to a fresh lower-case UUID so it looks like a real id.
        fun damaged(name: String = UUID.randomUUID().toString(), document: Int = 8, metadata: String?) =
            File(root, name).apply {
                mkdirs()
                File(this, "document.pdf").writeBytes(ByteArray(document))
                metadata?.let { File(this, "metadata.json").writeText(it) }
            }
        val json = """{"name":"x.pdf","created":1,"pages":1,"template":"Classic"}"""
        // Each damaged folder breaks one rule: an empty document, missing metadata, broken JSON,
        // an unknown template, zero pages or an invalid name.
        damaged(document = 0, metadata = json)
        damaged(metadata = null)
        damaged(metadata = "{broken")
        damaged(metadata = json.replace("Classic", "Gone"))
        damaged(metadata = json.replace("\"pages\":1", "\"pages\":0"))
        damaged(metadata = json.replace("x.pdf", "a|b"))
        damaged(name = "not-an-id", metadata = json)
        // An upper-case UUID is not accepted as an id.
        damaged(name = UUID.randomUUID().toString().uppercase(), metadata = json)
        val pending = damaged(name = ".pending-x", metadata = json)
        val deleted = damaged(name = ".deleted-x", metadata = json)
        // Only the good entry is listed; the .pending- and .deleted- leftovers are erased, while
        // an unrecognised folder such as not-an-id is left in place.
        assertEquals(listOf(good), store.list().map { it.id })
        assertFalse(pending.exists() || deleted.exists())
        assertTrue(File(root, "not-an-id").exists())
    }

    /**
     * Passes only if the block throws an IOException; any other exception propagates.
     */
    private fun assertFailsIO(block: () -> Unit) {
        try {
            block()
        } catch (_: IOException) {
            return
        }
        throw AssertionError("expected IOException")
    }
}
