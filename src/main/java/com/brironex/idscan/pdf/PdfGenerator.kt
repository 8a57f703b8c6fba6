/*
 * Builds a PDF from exactly two photos. Each photo is first rendered and JPEG-compressed, and
 * PdfLayout.plan turns the resulting pixel sizes into pages and image placements. PDFBox then
 * embeds each JPEG once, draws every placement and saves the document to output. write returns the
 * number of pages created.
 */
package com.brironex.idscan.pdf

import android.content.Context
import android.graphics.Bitmap
import com.brironex.idscan.editor.EditablePhoto
import com.brironex.idscan.editor.PhotoRenderer
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.cos.COSDictionary
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.pdmodel.PDPage
import com.tom_roush.pdfbox.pdmodel.PDPageContentStream
import com.tom_roush.pdfbox.pdmodel.common.PDRectangle
import com.tom_roush.pdfbox.pdmodel.graphics.image.JPEGFactory
import com.tom_roush.pdfbox.pdmodel.interactive.viewerpreferences.PDViewerPreferences
import java.io.BufferedOutputStream
import java.io.ByteArrayOutputStream
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import kotlin.io.use

object PdfGenerator {
    fun write(
        context: Context,
        photos: List<EditablePhoto>,
        options: PdfOptions,
        output: File
    ): Int {
        // Any other photo count throws IllegalArgumentException before anything is rendered.
        require(photos.size == 2)
        PDFBoxResourceLoader.init(context.applicationContext)
        // All encoding happens before the document is opened, so a render or compression failure
        // throws IOException without touching output.
        val encoded = photos.map { photo -> encode(photo, options) }
        val layouts = PdfLayout.plan(options, encoded.map(EncodedPhoto::size))

        PDDocument().use { document ->
            if (options.disablePrintScaling) {
                document.version = 1.6f
                document.documentCatalog.viewerPreferences =
                    PDViewerPreferences(COSDictionary()).apply {
                        setPrintScaling(PDViewerPreferences.PRINT_SCALING.None)
                    }
            }
            // Each image is embedded once, and placements refer to it by index, so drawing one
            // photo twice does not duplicate its data.
            val images = encoded.map {
                JPEGFactory.createFromByteArray(document, it.jpeg)
            }

            layouts.forEach { layout ->
                val page = PDPage(
                    PDRectangle(
                        layout.size.width.toFloat(),
                        layout.size.height.toFloat()
                    )
                )
                document.addPage(page)
                PDPageContentStream(document, page).use { content ->
                    layout.images.forEach { placement ->
                        content.drawImage(
                            images[placement.image],
                            placement.x.toFloat(),
                            (layout.size.height - placement.y - placement.size.height)
                                .toFloat(),
                            placement.size.width.toFloat(),
                            placement.size.height.toFloat()
                        )
                    }
                }
            }
            // FileOutputStream truncates any existing file. The stream is closed before the
            // document itself is closed.
            FileOutputStream(output).buffered().use(document::save)
        }
        return layouts.size
    }

    private fun encode(photo: EditablePhoto, options: PdfOptions): EncodedPhoto {
        // A null bitmap from the renderer is reported as IOException.
        val bitmap = PhotoRenderer.renderForPdf(
            photo,
            options.quality.maxEdge
        ) ?: throw IOException()
        // The bitmap is recycled whether or not compression succeeds, and only after its bytes
        // have been copied out.
        try {
            val stream = ByteArrayOutputStream()
            if (!bitmap.compress(
                    Bitmap.CompressFormat.JPEG,
                    options.compression.jpegQuality,
                    stream
                )
            ) throw IOException()
            // The size comes from the rendered bitmap, so it already reflects the maxEdge limit.
            return EncodedPhoto(
                PdfSize(bitmap.width.toDouble(), bitmap.height.toDouble()),
                stream.toByteArray()
            )
        } finally {
            bitmap.recycle()
        }
    }

    private data class EncodedPhoto(val size: PdfSize, val jpeg: ByteArray)
}
