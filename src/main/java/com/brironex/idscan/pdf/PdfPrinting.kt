/*
 * Starts a system print job for a prepared export and supplies the page-selection and page-writing
 * logic that the print adapter uses. printPdf turns paper and orientation into print attributes
 * and hands the snapshot to PdfPrintAdapter. writePdfPages either copies the whole source or loads
 * it with PDFBox, drops the unwanted pages and saves through a stream that checks for
 * cancellation.
 */
package com.brironex.idscan.pdf

import android.app.Activity
import android.print.PrintAttributes
import android.print.PrintManager

import com.tom_roush.pdfbox.pdmodel.PDDocument

import java.io.File
import java.io.FileInputStream
import java.io.IOException
import java.io.OutputStream

fun printPdf(activity: Activity, export: PreparedExport) {
    val manager = activity.getSystemService(PrintManager::class.java) ?: throw IllegalStateException()
    val media = when (export.options.paper) {
        PdfPaper.A4 -> PrintAttributes.MediaSize.ISO_A4
        PdfPaper.A5 -> PrintAttributes.MediaSize.ISO_A5
        PdfPaper.Letter -> PrintAttributes.MediaSize.NA_LETTER
    }.let {
        // Any orientation other than Landscape yields a portrait media size.
        if (export.options.orientation == PdfOrientation.Landscape) it.asLandscape() else it.asPortrait()
    }
    val attributes = PrintAttributes.Builder()
        .setMediaSize(media)
        .setMinMargins(PrintAttributes.Margins.NO_MARGINS)
        .setColorMode(PrintAttributes.COLOR_MODE_COLOR)
        .build()
    val adapter = PdfPrintAdapter(activity.applicationContext, export.snapshot, export.pages)
    // If print throws, or returns null so that checkNotNull throws, the adapter is finished here
    // so its snapshot is still discarded.
    try {
        checkNotNull(
            manager.print(
                export.snapshot.file.nameWithoutExtension,
                adapter,
                attributes,
            )
        )
    } catch (failure: RuntimeException) {
        adapter.onFinish()
        throw failure
    }
}

/**
 * Example: pageCount 5 with ranges [1..2, 4..9] gives [1, 2, 4]; overlapping ranges add no
 * duplicates.
 */
fun requestedPdfPages(pageCount: Int, ranges: List<IntRange>): List<Int> =
    (0 until pageCount).filter { page -> ranges.any { page in it } }

@Throws(IOException::class)
fun writePdfPages(
    source: File,
    pageCount: Int,
    pages: List<Int>,
    output: OutputStream,
    checkCancelled: () -> Unit = {},
) {
    // Pages must be non-empty, strictly ascending and within 0 until pageCount; otherwise
    // IllegalArgumentException is thrown.
    require(
        pages.isNotEmpty() &&
            pages == pages.distinct().sorted() &&
            pages.all { it >= 0 && it < pageCount }
    )
    checkCancelled()
    // When every page is selected, PDFBox is skipped and the source bytes are copied directly.
    if (pages.size == pageCount) {
        FileInputStream(source).use { copyPdf(it, output, checkCancelled) }
        return
    }
    PDDocument.load(source).use { document ->
        if (document.numberOfPages != pageCount) throw IOException()
        // Removing from the end keeps the remaining indices valid.
        for (index in pageCount - 1 downTo 0) {
            checkCancelled()
            if (!pages.contains(index)) {
                document.removePage(index)
            }
        }
        // Checks for cancellation on every write while saving.
        document.save(object : OutputStream() {
            override fun write(value: Int) {
                checkCancelled()
                output.write(value)
            }

            override fun write(bytes: ByteArray, offset: Int, size: Int) {
                checkCancelled()
                output.write(bytes, offset, size)
            }

            // close is not overridden, so saving does not close the caller's output; the caller
            // stays responsible for closing it.
            override fun flush() {
                output.flush()
            }
        })
    }
    checkCancelled()
}
