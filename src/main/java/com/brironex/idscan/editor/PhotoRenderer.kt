/*
 * Each public entry point calls draw with its own tone and opaque flags. draw picks the source
 * file, decodes it bounded by maxEdge, builds one Matrix combining the perspective warp and
 * rotation, and paints once onto a new ARGB bitmap. The decoded source is recycled unless it is
 * returned unchanged, and the caller owns the returned bitmap.
 */
package com.brironex.idscan.editor

import android.graphics.Bitmap
import android.graphics.Canvas
import android.graphics.Color
import android.graphics.ColorMatrixColorFilter
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import com.brironex.idscan.capture.decodePhotoPreview
import com.brironex.idscan.vision.PerspectiveCorrection
import com.brironex.idscan.vision.Rectification
import com.brironex.idscan.vision.Vertex
import kotlin.math.roundToInt

/**
 * Turns the editable recipe (auto-crop polygon, manual crop, extra rotation,
 * brightness/contrast) into a bitmap: [geometry] for the perspective-corrected,
 * rotated image, and [render] which adds the tone pass.
 */
internal object PhotoRenderer {

    /** Crop and rotation only, no tone. */
    fun geometry(photo: EditablePhoto, maxEdge: Int): Bitmap? =
        draw(photo, maxEdge, tone = false, opaque = false)

    /** Geometry + the adjust-tab tone pass. */
    fun render(photo: EditablePhoto, maxEdge: Int = 3200): Bitmap? =
        draw(photo, maxEdge, tone = photo.edits.hasTone, opaque = false)

    /** Geometry + tone, flattened onto white. */
    fun renderForPdf(photo: EditablePhoto, maxEdge: Int): Bitmap? =
        draw(photo, maxEdge, tone = photo.edits.hasTone, opaque = true)

    private fun draw(photo: EditablePhoto, maxEdge: Int, tone: Boolean, opaque: Boolean): Bitmap? {
        val edits = photo.edits
        val manual = edits.crop
        val source = when {
            // A manual crop is always applied to the original. The automatic file is used only
            // when auto-crop is on and no manual crop exists, and the original is used if that
            // file is absent.
            manual != null || !edits.useAutoCrop -> photo.original
            else -> photo.automatic ?: photo.original
        }
        val src = decodePhotoPreview(source, maxEdge) ?: return null
        // Nothing to change: hand back the decoded bitmap as is.
        if (manual == null && edits.rotation == 0 && !tone && !(opaque && src.hasAlpha())) return src
        var warpResult: Rectification? = null
        try {
            val transform = if (manual != null) {
                // Normalized corners are scaled to the decoded bitmap's pixel size before solving
                // the warp. A null result returns null, and finally still recycles src.
                val transformation = PerspectiveCorrection.transformation(
                    manual.map { Vertex(it.x * src.width, it.y * src.height) },
                )
                if (transformation == null) return null
                warpResult = transformation
                transformation.matrix
            } else {
                Matrix()
            }
            // Output size starts as the warped rectangle, or as the source size when there is no
            // crop.
            val bounds = RectF(0f, 0f, (warpResult?.width ?: src.width).toFloat(), (warpResult?.height ?: src.height).toFloat())
            if (edits.rotation != 0) {
                val rotation = Matrix()
                rotation.setRotate(edits.rotation.toFloat())
                // Rotating about the origin can move the bounds into negative space. For example,
                // 90 degrees maps (0,0,w,h) to (-h,0,0,w). Translating by -left and -top brings
                // the image back to 0,0 with width and height swapped.
                rotation.mapRect(bounds)
                // postConcat applies the rotation after the warp, so the already cropped image
                // turns as a whole.
                transform.postConcat(rotation)
                transform.postTranslate(-bounds.left, -bounds.top)
            }
            val output = Bitmap.createBitmap(
                bounds.width().roundToInt(),
                bounds.height().roundToInt(),
                Bitmap.Config.ARGB_8888,
            )
            try {
                val canvas = Canvas(output)
                if (opaque) canvas.drawColor(Color.WHITE)
                // Filtering smooths the resampling done by the warp and rotation matrix.
                val paint = Paint(Paint.FILTER_BITMAP_FLAG)
                if (tone) {
                    paint.colorFilter = ColorMatrixColorFilter(edits.toneMatrix())
                }
                canvas.drawBitmap(src, transform, paint)
                // After the white fill the output has no transparent pixels, so it is flagged as
                // opaque.
                if (opaque) output.setHasAlpha(false)
            } catch (e: Throwable) {
                // Recycle only if drawing failed; the caller owns the bitmap otherwise.
                output.recycle()
                throw e
            }
            return output
        } finally {
            // Runs on every exit after the early return, including the null-transformation return
            // and thrown exceptions.
            src.recycle()
        }
    }
}
