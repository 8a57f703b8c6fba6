// Stands in for Android's print system (PrintManager and the print spooler), which Robolectric lacks: after
// print() returns, it drives the app's PrintDocumentAdapter on the main looper as the spooler does (onStart,
// onLayout, onWrite of all pages into target/phone/print-<job>.pdf, onFinish), prints what it got, and
// returns a PrintJob whose state goes QUEUED -> COMPLETED (or FAILED, CANCELED).
package com.brironex.idscan.stubs

import android.os.Bundle
import android.os.CancellationSignal
import android.os.Handler
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.print.PageRange
import android.print.PrintAttributes
import android.print.PrintDocumentAdapter
import android.print.PrintDocumentInfo
import android.print.PrintJob
import android.print.PrintJobId
import android.print.PrintJobInfo
import android.print.PrintManager
import java.io.File
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.annotation.Resetter
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PrintManager::class)
class ShadowPrintManager {
    class Job(val name: String, val file: File, val info: PrintJobInfo) {
        var layout: PrintDocumentInfo? = null
        var pages: Array<PageRange>? = null
        var error: CharSequence? = null
    }

    companion object {
        @JvmStatic val jobs = mutableListOf<Job>()

        @JvmStatic @Resetter fun reset() = jobs.clear()
    }

    @RealObject lateinit var real: PrintManager

    /**
     * Unlike the real PrintManager, which opens the system print dialog where the user picks a
     * printer and options, this prints at once with the given attributes and fills any missing one
     * with A4, 300 dpi, no margins and colour.
     */
    @Implementation protected fun print(name: String, adapter: PrintDocumentAdapter, attributes: PrintAttributes?): PrintJob {
        val attrs = PrintAttributes.Builder()
            .setMediaSize(attributes?.mediaSize ?: PrintAttributes.MediaSize.ISO_A4)
            .setResolution(attributes?.resolution ?: PrintAttributes.Resolution("standin", "300dpi", 300, 300))
            .setMinMargins(attributes?.minMargins ?: PrintAttributes.Margins.NO_MARGINS)
            .setColorMode(attributes?.colorMode?.takeIf { it != 0 } ?: PrintAttributes.COLOR_MODE_COLOR)
            .build()
        val info = PrintJobInfo().apply {
            setId(PrintJobId())
            label = name
            setAttributes(attrs)
            state = PrintJobInfo.STATE_QUEUED
        }
        val file = File("target/phone/print-${name.replace(Regex("[^\\w.-]"), "_")}.pdf").absoluteFile
        val job = Job(name, file.apply { parentFile.mkdirs() }, info).also { jobs += it }
        fun done(state: Int, error: CharSequence? = null) {
            job.error = error
            info.state = state
            PhoneApps.report("print stand-in: job \"$name\" ${attrs.mediaSize?.id}, ${job.layout?.pageCount} page(s) laid out, " +
                "written ${job.pages?.toList()} (${file.length()} bytes) -> $file" + (error?.let { ", failed: $it" } ?: ""))
            adapter.onFinish()
        }
        Handler(Looper.getMainLooper()).post {
            adapter.onStart()
            adapter.onLayout(null, attrs, CancellationSignal(), object : PrintDocumentAdapter.LayoutResultCallback() {
                override fun onLayoutFinished(layout: PrintDocumentInfo, changed: Boolean) {
                    job.layout = layout
                    val fd = ParcelFileDescriptor.open(file, ParcelFileDescriptor.parseMode("w"))
                    // One write of all pages follows one layout with no previous attributes; the
                    // real spooler may lay out and write again as the user changes options or
                    // previews.
                    adapter.onWrite(arrayOf(PageRange.ALL_PAGES), fd, CancellationSignal(), object : PrintDocumentAdapter.WriteResultCallback() {
                        override fun onWriteFinished(pages: Array<PageRange>) {
                            fd.close()
                            job.pages = pages
                            done(PrintJobInfo.STATE_COMPLETED)
                        }

                        override fun onWriteFailed(error: CharSequence?) {
                            fd.close()
                            done(PrintJobInfo.STATE_FAILED, error)
                        }

                        override fun onWriteCancelled() {
                            fd.close()
                            done(PrintJobInfo.STATE_CANCELED)
                        }
                    })
                }

                override fun onLayoutFailed(error: CharSequence?) = done(PrintJobInfo.STATE_FAILED, error)
                override fun onLayoutCancelled() = done(PrintJobInfo.STATE_CANCELED)
            }, Bundle().apply { putBoolean(PrintDocumentAdapter.EXTRA_PRINT_PREVIEW, false) })
        }
        return ReflectionHelpers.callConstructor(PrintJob::class.java, from(PrintJobInfo::class.java, info), from(PrintManager::class.java, real))
    }

    // PrintJob.isQueued() and getInfo() read the job back through this.
    @Implementation protected fun getPrintJobInfo(id: PrintJobId): PrintJobInfo? = jobs.firstOrNull { it.info.id == id }?.info
}
