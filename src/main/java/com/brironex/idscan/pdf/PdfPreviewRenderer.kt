/*
 * Renders one page of a PDF file into a white-backed ARGB bitmap whose longer edge is scaled to
 * maxEdge. Each resource opened along the way is closed or recycled if a later step throws, and
 * the caller owns the returned bitmap.
 */
package com.brironex.idscan.pdf

import android.graphics.Bitmap
import android.graphics.Color
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor

import java.io.File

import kotlin.math.roundToInt

fun renderPdfPage(file: File, pageIndex: Int, maxEdge: Int = 2_000): Bitmap {
    val descriptor = ParcelFileDescriptor.open(file, ParcelFileDescriptor.MODE_READ_ONLY)
    // If the renderer constructor throws, nothing owns the descriptor yet, so it is closed here
    // before rethrowing.
    val renderer = try {
        PdfRenderer(descriptor)
    } catch (failure: Exception) {
        descriptor.close()
        throw failure
    }
    // Closing the renderer also closes the descriptor.
    return renderer.use {
        it.openPage(pageIndex).use { page ->
            val scale = maxEdge / maxOf(page.width, page.height).toDouble()
            // coerceAtLeast(1) keeps a very thin page from producing a zero-sized bitmap.
            val bitmap = Bitmap.createBitmap(
                (page.width * scale).roundToInt().coerceAtLeast(1),
                (page.height * scale).roundToInt().coerceAtLeast(1),
                Bitmap.Config.ARGB_8888,
            )
            try {
                // Filling with white first gives areas the page leaves unpainted a white
                // background instead of transparency.
                bitmap.eraseColor(Color.WHITE)
                page.render(bitmap, null, null, PdfRenderer.Page.RENDER_MODE_FOR_DISPLAY)
            } catch (failure: RuntimeException) {
                bitmap.recycle()
                throw failure
            }
            bitmap
        }
    }
}
