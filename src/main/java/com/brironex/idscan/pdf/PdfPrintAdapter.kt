/*
 * Feeds a prepared PDF snapshot to the Android print framework. Layout runs on the calling thread
 * and only reports the page count. Each write runs on one private worker thread that selects the
 * requested pages, streams them to the destination and reports finish, cancel or failure. onFinish
 * queues the snapshot's disposal behind any pending writes on that same worker, then shuts the
 * worker down.
 */
package com.brironex.idscan.pdf

import android.content.Context
import android.os.CancellationSignal
import android.os.OperationCanceledException
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintDocumentInfo

import com.brironex.idscan.R

import java.io.BufferedOutputStream
import java.io.IOException
import java.util.concurrent.Executors

internal class PdfPrintAdapter(
    private val context: Context,
    private val snapshot: PdfSnapshot,
    private val pageCount: Int,
) : android.print.PrintDocumentAdapter() {
    /**
     * A single thread runs tasks in submission order, so a discard queued by onFinish runs only
     * after earlier writes.
     */
    private val worker = Executors.newSingleThreadExecutor()

    override fun onLayout(
        oldAttributes: android.print.PrintAttributes?,
        newAttributes: android.print.PrintAttributes,
        cancellationSignal: CancellationSignal,
        callback: LayoutResultCallback,
        extras: android.os.Bundle?,
    ) {
        if (cancellationSignal.isCanceled) {
            callback.onLayoutCancelled()
            return
        }
        // An empty snapshot file fails layout at once instead of failing later in onWrite.
        if (snapshot.file.length() == 0L) {
            callback.onLayoutFailed(context.getString(R.string.pdf_print_failed))
            return
        }
        val info = PrintDocumentInfo.Builder(snapshot.file.name)
            .setContentType(PrintDocumentInfo.CONTENT_TYPE_DOCUMENT)
            .setPageCount(pageCount)
            .build()
        // The second argument tells the framework whether the content changed; it is true whenever
        // the attributes differ.
        callback.onLayoutFinished(info, oldAttributes != newAttributes)
    }

    override fun onWrite(
        pages: Array<PageRange>,
        destination: ParcelFileDescriptor,
        cancellationSignal: CancellationSignal,
        callback: WriteResultCallback,
    ) {
        worker.execute {
            try {
                // Framework ranges become sorted, duplicate-free page indices, and pages outside 0
                // until pageCount are dropped.
                val requestedPages = requestedPdfPages(
                    pageCount = pageCount,
                    ranges = pages.map { IntRange(it.start, it.end) },
                )
                val output = BufferedOutputStream(
                    ParcelFileDescriptor.AutoCloseOutputStream(destination),
                    DEFAULT_BUFFER_SIZE,
                )
                // Closing this stream also closes the destination descriptor, whether the write
                // succeeds or throws.
                output.use {
                    cancellationSignal.throwIfCanceled()
                    // An empty selection counts as an I/O error and is reported through
                    // onWriteFailed.
                    if (requestedPages.isEmpty()) throw IOException()
                    writePdfPages(
                        source = snapshot.file,
                        pageCount = pageCount,
                        pages = requestedPages,
                        output = it,
                        checkCancelled = cancellationSignal::throwIfCanceled,
                    )
                }
                // Checked again after the stream is closed, so a cancel that arrives during the
                // final flush is still reported as a cancellation.
                cancellationSignal.throwIfCanceled()
                // Example: with pageCount 3, pages [0, 1, 2] report ALL_PAGES, while pages [0, 2]
                // report two single-page ranges.
                val writtenRanges = if (requestedPages.size == pageCount) {
                    arrayOf(PageRange.ALL_PAGES)
                } else {
                    requestedPages.map { PageRange(it, it) }.toTypedArray()
                }
                callback.onWriteFinished(writtenRanges)
            } catch (_: OperationCanceledException) {
                callback.onWriteCancelled()
            } catch (_: IOException) {
                callback.onWriteFailed(context.getString(R.string.pdf_print_failed))
            } catch (_: RuntimeException) {
                callback.onWriteFailed(context.getString(R.string.pdf_print_failed))
            } catch (_: OutOfMemoryError) {
                callback.onWriteFailed(context.getString(R.string.pdf_print_failed))
            }
        }
    }

    override fun onFinish() {
        // The guard makes a second call harmless; printPdf may already have called this after a
        // failed print request.
        if (!worker.isShutdown) {
            worker.execute { snapshot.discard() }
            worker.shutdown()
        }
    }
}
