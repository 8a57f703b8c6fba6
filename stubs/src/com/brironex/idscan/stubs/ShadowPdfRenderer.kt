// Stands in for Android's PDF page renderer (android.graphics.pdf.PdfRenderer, PDFium), which Robolectric
// lacks: pdfbox-android parses the document and draws its real pages. Needs NATIVE graphics.
package com.brironex.idscan.stubs

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Rect
import android.graphics.pdf.PdfRenderer
import android.os.ParcelFileDescriptor
import com.tom_roush.pdfbox.android.PDFBoxResourceLoader
import com.tom_roush.pdfbox.pdmodel.PDDocument
import com.tom_roush.pdfbox.rendering.PDFRenderer
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Implementation
import org.robolectric.annotation.Implements
import org.robolectric.annotation.RealObject
import org.robolectric.shadow.api.Shadow
import org.robolectric.util.ReflectionHelpers
import org.robolectric.util.ReflectionHelpers.ClassParameter.from

@Implements(PdfRenderer::class)
class ShadowPdfRenderer {
    lateinit var document: PDDocument
    lateinit var renderer: PDFRenderer
    @RealObject lateinit var real: PdfRenderer

    @Implementation protected fun __constructor__(input: ParcelFileDescriptor) {
        PDFBoxResourceLoader.init(RuntimeEnvironment.getApplication())
        // Owns and closes the descriptor, as the real one does.
        document = ParcelFileDescriptor.AutoCloseInputStream(input).use { PDDocument.load(it.readBytes()) }
        renderer = PDFRenderer(document)
    }

    @Implementation protected fun openPage(index: Int): PdfRenderer.Page {
        require(index in 0 until document.numberOfPages) { "Invalid page index" }
        return ReflectionHelpers.callConstructor(
            PdfRenderer.Page::class.java,
            from(PdfRenderer::class.java, real),
            from(Int::class.javaPrimitiveType, index),
        )
    }

    @Implementation protected fun close() = document.close()
}

@Implements(PdfRenderer.Page::class)
class ShadowPdfRendererPage {
    private lateinit var owner: ShadowPdfRenderer
    private var index = 0
    private val box get() = owner.document.getPage(index).cropBox

    @Implementation protected fun __constructor__(renderer: PdfRenderer, index: Int) {
        owner = Shadow.extract(renderer)
        this.index = index
    }

    // In points, like PDFium.
    @Implementation protected fun getWidth(): Int = box.width.toInt()
    @Implementation protected fun getHeight(): Int = box.height.toInt()

    // The page is scaled to the whole bitmap (IDScan passes no clip and no transform). pdfbox clears the
    // page with the paint's colour first: white, as IDScan erases the bitmap before rendering.
    @Implementation protected fun render(destination: Bitmap, clip: Rect?, transform: Matrix?, mode: Int) {
        owner.renderer.renderPageToGraphics(
            index, Paint().apply { color = Color.WHITE }, Canvas(destination),
            destination.width / box.width, destination.height / box.height,
        )
    }

    @Implementation protected fun close() {}
}
