/*
 * Tests the PDF file helpers: writePdfPages, which copies chosen pages of a PDF; the FileProvider
 * that hands snapshots to other apps; and PdfSnapshots, which prepares per-action copies under the
 * cache and cleans old ones. prepare copies a PdfResult into a folder per snapshot id, under
 * pdf-exports for Open and pdf-private for Save, and the provider serves that file. The provider
 * test builds content URIs from it and checks reading, refused writes and deletes, bad paths and
 * expiry after a day. clean removes stray folders by age or all at once, keeping snapshots in use
 * until releaseHandoff.
 */
package com.brironex.idscan.pdf

import android.content.Context
import android.net.Uri
import androidx.core.content.FileProvider
import androidx.test.core.app.ApplicationProvider
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileNotFoundException
import java.io.IOException
import java.util.UUID
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner

@RunWith(RobolectricTestRunner::class)
class PdfFilesTest {
    private val context: Context = ApplicationProvider.getApplicationContext()
    /**
     * One day in milliseconds: 24 × 60 × 60 × 1000 = 86,400,000.
     */
    private val day = 24 * 60 * 60 * 1000L

    // Three pages 100, 200 and 300 points wide.
    private fun threePages() = File(context.filesDir, "three.pdf").apply {
        // PDFBox must be initialised before it creates documents on Android.
        PDFBoxResourceLoader.init(context)
        PDDocument().use { document ->
            for (width in listOf(100f, 200f, 300f)) document.addPage(PDPage(PDRectangle(width, 400f)))
            document.save(this)
        }
    }

    @Test fun writeRequestedPages() {
        val source = threePages()
        // Pages 0 and 2 keep their 100- and 300-point widths.
        val some = ByteArrayOutputStream().also { writePdfPages(source, 3, listOf(0, 2), it) }
        PDDocument.load(some.toByteArray()).use { document ->
            assertEquals(listOf(100f, 300f), document.pages.map { it.mediaBox.width })
        }
        val all = ByteArrayOutputStream().also { writePdfPages(source, 3, listOf(0, 1, 2), it) }
        // Asking for every page in order gives back the source bytes unchanged.
        assertArrayEquals(source.readBytes(), all.toByteArray())
        // An empty list, a descending order and an index past the last page are each refused.
        for (pages in listOf(emptyList(), listOf(2, 0), listOf(0, 3))) {
            assertThrows(IllegalArgumentException::class.java) { writePdfPages(source, 3, pages, ByteArrayOutputStream()) }
        }
        // A page count that is not the file's.
        assertThrows(IOException::class.java) { writePdfPages(source, 4, listOf(0), ByteArrayOutputStream()) }
    }

    @Test fun providerServesOnlyReadableUnexpiredHandoffs() {
        val snapshot = PdfSnapshots(context).prepare(PdfResult(threePages(), "Scan", 3), PdfAction.Share)
        // Builds the content URI under the package name plus .pdf authority.
        val uri = FileProvider.getUriForFile(context, "${context.packageName}.pdf", snapshot.file)
        val resolver = context.contentResolver
        assertArrayEquals(snapshot.file.readBytes(), resolver.openInputStream(uri)!!.use { it.readBytes() })
        // Every write mode is refused, and so is delete.
        for (mode in listOf("w", "rw", "wt")) {
            assertThrows(SecurityException::class.java) { resolver.openFileDescriptor(uri, mode) }
        }
        assertThrows(SecurityException::class.java) { resolver.delete(uri, null, null) }
        val session = snapshot.file.parentFile!!.name
        // Paths that must not be served: a folder that is not an id, a name without .pdf, a path
        // with .., and an id with no snapshot.
        for (path in listOf("pdf/not-an-id/Scan.pdf", "pdf/$session/Scan", "pdf/$session/../$session/Scan.pdf", "pdf/${UUID.randomUUID()}/Scan.pdf")) {
            val other = uri.buildUpon().path(path).build()
            assertThrows(path, FileNotFoundException::class.java) { resolver.openInputStream(other) }
        }
        // Backdating the folder by a day makes the same URI unreadable.
        snapshot.file.parentFile!!.setLastModified(System.currentTimeMillis() - day)
        assertThrows(FileNotFoundException::class.java) { resolver.openInputStream(uri) }
    }

    @Test fun snapshotsPrepareAndClean() {
        val source = threePages()
        val snapshots = PdfSnapshots(context)
        val shared = snapshots.prepare(PdfResult(source, "Scan.pdf", 3), PdfAction.Open)
        val private = snapshots.prepare(PdfResult(source, "Scan", 3), PdfAction.Save)
        // Open puts its copy in a per-id folder inside pdf-exports; Save uses pdf-private/<id>,
        // with .pdf appended to Scan.
        assertEquals(File(context.cacheDir, "pdf-exports"), shared.file.parentFile!!.parentFile)
        assertEquals(File(context.cacheDir, "pdf-private/${private.id}/Scan.pdf"), private.file)
        assertArrayEquals(source.readBytes(), private.file.readBytes())
        // A slash in the name and an empty source are both refused.
        assertThrows(IOException::class.java) { snapshots.prepare(PdfResult(source, "a/b", 3), PdfAction.Share) }
        val empty = File(context.filesDir, "empty.pdf").apply { writeBytes(ByteArray(0)) }
        assertThrows(IOException::class.java) { snapshots.prepare(PdfResult(empty, "Scan", 3), PdfAction.Share) }

        // Stray snapshot directories: an expired one goes on a sweep, a fresh one only when all are cleaned;
        // a snapshot in use stays until it is handed off.
        fun stray(age: Long) = File(context.cacheDir, "pdf-exports/${UUID.randomUUID()}").apply {
            mkdirs()
            File(this, "Old.pdf").writeText("%PDF")
            setLastModified(System.currentTimeMillis() - age)
        }
        // One folder is a second past a day old, the other is new.
        val old = stray(day + 1000)
        val fresh = stray(0)
        assertTrue(snapshots.clean())
        assertFalse(old.exists())
        assertTrue(fresh.exists())
        assertTrue(snapshots.clean(all = true))
        assertFalse(fresh.exists())
        assertTrue(shared.file.exists() && private.file.exists())
        shared.releaseHandoff()
        snapshots.clean(all = true)
        assertFalse(shared.file.exists())
        // releaseHandoff freed only the shared copy; the private Save copy survives the same
        // clean.
        assertTrue(private.file.exists())
    }
}
