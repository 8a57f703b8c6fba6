/*
 * Keeps saved PDFs under root, one folder per entry named by a canonical UUID, holding
 * document.pdf and metadata.json. add builds an entry in a dot-prefixed .pending- folder and
 * publishes it with one rename. delete and clear first rename folders to .deleted- or
 * .history-deleted- names, then erase them, and list sweeps any such leftovers before reading. The
 * public methods are synchronized on the store, so these steps don't interleave within one
 * instance. filterHistory matches names ignoring accents and case, then sorts by date or by
 * collated name.
 */
package com.brironex.idscan.history

import android.util.AtomicFile
import com.brironex.idscan.pdf.PdfResult
import com.brironex.idscan.pdf.PdfTemplate
import com.brironex.idscan.pdf.copyPdf
import com.brironex.idscan.pdf.pdfFileName
import com.brironex.idscan.storage.erasePrivateTree
import java.io.File
import java.io.IOException
import java.text.Collator
import java.text.Normalizer
import java.util.Locale
import java.util.UUID
import kotlin.comparisons.then
import kotlin.io.use
import kotlin.text.Charsets
import org.json.JSONException
import org.json.JSONObject

class HistoryStore(
    private val root: File,
) {
    @Synchronized
    @Throws(IOException::class)
    fun list(): List<HistoryEntry> {
        // The sweep's Boolean result is ignored here, so a partial sweep doesn't block listing.
        cleanRetired()
        // Hidden staging and retired folders fail isId, and entries that read rejects are skipped
        // instead of failing the whole list.
        return folders(root)
            .filter { isId(it.name) }
            .mapNotNull(::read)
    }

    @Synchronized
    fun add(result: PdfResult, template: PdfTemplate, now: Long = System.currentTimeMillis()) {
        val name = pdfFileName(result.fileName) ?: throw IOException()
        val bytes = result.file.length()
        // bytes is kept so the copy can be checked against it after it is written.
        if (bytes == 0L || result.pages < 1) throw IOException()
        val id = UUID.randomUUID().toString()
        val staged = File(root, ".pending-$id")
        // mkdirs returns false if the folder already exists or can't be made, so staging never
        // reuses a folder.
        if (!staged.mkdirs()) throw IOException()
        val document = File(staged, "document.pdf")
        try {
            result.file.inputStream().use { input ->
                document.outputStream().use { output ->
                    copyPdf(input, output)
                    // Syncing puts the bytes on disk before the length check and the publishing
                    // rename.
                    output.fd.sync()
                }
            }
            if (document.length() != bytes) throw IOException()
            write(staged, name, now, result.pages, template)
            // After a successful rename the staged path no longer exists, so the finally block
            // only cleans up after a failure.
            if (!staged.renameTo(File(root, id))) throw IOException()
        } finally {
            erasePrivateTree(staged)
        }
    }

    @Synchronized
    fun rename(id: String, input: String) {
        // Only the metadata is rewritten, keeping createdAt, pages and template; the document file
        // is untouched.
        val safe = pdfFileName(input) ?: throw IOException()
        val folder = entryDirectory(id)
        val entry = read(folder) ?: throw IOException()
        write(
            directory = folder,
            name = safe,
            createdAt = entry.createdAt,
            pages = entry.result.pages,
            template = entry.template,
        )
    }

    @Synchronized
    fun delete(id: String) {
        val folder = entryDirectory(id)
        // Deleting an id that has no folder does nothing.
        if (!folder.exists()) return
        val retired = File(root, ".deleted-$id")
        // Renaming first hides the entry from list even if erasing fails; the leftover .deleted-
        // folder is swept later.
        if (!folder.renameTo(retired) || !erasePrivateTree(retired)) throw IOException()
    }

    @Synchronized
    fun clear() {
        if (root.exists()) {
            // The rename publishes emptiness before old bytes are deleted.
            val retired = File(root.parentFile, ".history-deleted-${UUID.randomUUID()}")
            if (!root.renameTo(retired) || !erasePrivateTree(retired)) throw IOException()
        }
        // root may be gone at this point; folders then returns an empty list, and only the
        // parent's leftovers are swept.
        if (!cleanRetired()) throw IOException()
    }

    /**
     * True only if every leftover is erased; requireNotNull throws if root has no parent.
     */
    private fun cleanRetired(): Boolean = (
        folders(root).filter { it.name.startsWith(".pending-") || it.name.startsWith(".deleted-") } +
            folders(requireNotNull(root.parentFile)).filter {
                it.name.startsWith(".history-deleted-")
            }
        ).map(::erasePrivateTree).all { it }

    @Throws(IOException::class)
    private fun folders(directory: File): List<File> {
        if (!directory.exists()) return emptyList()
        // A null from listFiles means the listing failed; plain files are ignored.
        return (directory.listFiles() ?: throw IOException()).filter { it.isDirectory }
    }

    @Throws(IOException::class)
    private fun entryDirectory(id: String): File {
        // Non-UUID ids such as ".." are rejected, so the path stays a direct child of root.
        if (!isId(id)) throw IOException()
        return File(root, id)
    }

    private fun read(directory: File): HistoryEntry? {
        val document = File(directory, "document.pdf")
        val bytes = document.length()
        // File.length gives 0 for a missing file, so absent or empty documents drop the entry.
        if (bytes == 0L) return null
        return try {
            val metadata = JSONObject(
                metadata(directory).readFully().toString(Charsets.UTF_8),
            )
            val name = pdfFileName(metadata.getString("name")) ?: return null
            val createdAt = metadata.getLong("created")
            val pages = metadata.getInt("pages")
            if (pages < 1) return null
            // Templates are matched by enum name, so an unknown name drops the entry.
            val template = PdfTemplate.entries.firstOrNull {
                it.name == metadata.getString("template")
            }
                ?: return null
            HistoryEntry(
                id = directory.name,
                result = PdfResult(document, name, pages),
                createdAt = createdAt,
                template = template,
                bytes = bytes,
            )
        } catch (_: IOException) {
            null
        } catch (_: JSONException) {
            null
        }
    }

    @Throws(IOException::class, JSONException::class)
    private fun write(
        directory: File,
        name: String,
        createdAt: Long,
        pages: Int,
        template: PdfTemplate,
    ) {
        val metadata = JSONObject()
            .put("name", name)
            .put("created", createdAt)
            .put("pages", pages)
            .put("template", template.name)
        val store = metadata(directory)
        // AtomicFile writes to a separate file and swaps it in on finishWrite, and failWrite
        // discards it, so a failed write leaves the old metadata in place.
        val output = store.startWrite()
        try {
            output.write(metadata.toString().toByteArray(Charsets.UTF_8))
            store.finishWrite(output)
        } catch (error: IOException) {
            store.failWrite(output)
            throw error
        }
    }

    private fun metadata(directory: File) = AtomicFile(File(directory, "metadata.json"))

    private fun isId(name: String) = try {
        // The round trip accepts only the canonical lowercase form; an uppercase UUID parses but
        // prints differently, so it is rejected.
        UUID.fromString(name).toString() == name
    } catch (_: IllegalArgumentException) {
        false
    }
}

fun filterHistory(
    entries: List<HistoryEntry>,
    query: String,
    byName: Boolean,
    locale: Locale,
): List<HistoryEntry> {
    // An empty query matches every entry, because contains("") is true.
    val needle = query.trim().searchText()
    val filtered = entries.filter { it.result.fileName.searchText().contains(needle) }
    // Equal timestamps are ordered by id, so the order is stable.
    val newestFirst = compareByDescending<HistoryEntry> { it.createdAt }
        .thenBy { it.id }
    if (!byName) return filtered.sortedWith(newestFirst)
    // PRIMARY strength ignores case and accents; names that compare equal fall back to newest
    // first.
    val collator = Collator.getInstance(locale).apply { strength = Collator.PRIMARY }
    return filtered.sortedWith(compareBy<HistoryEntry> { collator.getCollationKey(it.result.fileName) }.then(newestFirst))
}

private val accents = Regex("\\p{M}+")

/**
 * NFD splits accented letters into a base letter and combining marks, which are then removed, e.g.
 * "Café" becomes "cafe".
 */
private fun String.searchText() =
    Normalizer.normalize(this, Normalizer.Form.NFD).replace(accents, "").lowercase(Locale.ROOT)
