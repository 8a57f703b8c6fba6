/*
 * Feeds preview frames, at most one per 145 ms, through document detection and publishes the
 * result in view coordinates. The Y plane is subsampled by a whole-number step into a reused byte
 * array and OpenCV Mat, and DocumentVision.inspect runs on that Mat. Contour corners are scaled
 * back to buffer pixels, then mapped buffer to sensor to view using the matrix that
 * updateTransform stored. Every path closes the image: failures and an unavailable detector
 * publish null, while throttled, too-small or non-invertible frames publish nothing.
 */
package com.brironex.idscan.vision

import android.graphics.Matrix
import android.graphics.RectF
import android.os.SystemClock
import androidx.camera.core.ImageAnalysis
import androidx.camera.core.ImageProxy
import org.opencv.core.CvType
import org.opencv.core.Mat
import kotlin.math.ceil
import kotlin.math.max
import kotlin.math.min

/** Analyzes the live preview and maps contours into the view's coordinate space. */
class DocumentAnalyzer(
    private val publish: (LiveFrame?) -> Unit
) : ImageAnalysis.Analyzer {

    private var samples = ByteArray(0)
    private var luma: Mat? = null
    @Volatile private var sensorToView: Matrix? = null
    /**
     * Starting at -150 lets the first frame pass the 145 ms throttle.
     */
    private var lastFrame = -150L
    private var closed = false

    override fun getTargetCoordinateSystem(): Int = ImageAnalysis.COORDINATE_SYSTEM_VIEW_REFERENCED
    override fun updateTransform(matrix: Matrix?) {
        // The matrix is copied so later changes to the caller's matrix don't alter it, and
        // @Volatile makes the new value visible to the thread running analyze.
        sensorToView = matrix?.let(::Matrix)
    }

    override fun analyze(image: ImageProxy) {
        try {
            if (closed) return
            val now = SystemClock.elapsedRealtime()
            if (now - lastFrame < 145) return
            // This is set before the checks below, so a frame those checks drop still starts a new
            // 145 ms window.
            lastFrame = now

            // skip until the view transform has arrived
            val matrix = sensorToView ?: return
            if (!DocumentVision.available) {
                publish(null); return
            }

            val crop = image.cropRect
            // The smallest whole step that brings the longer side to at most 640. A 1920x1080 crop
            // gives step 3 and 640x360, and a 1000-wide crop gives step 2 and 500.
            val step = ceil(max(crop.width(), crop.height()).toDouble() / 640.0).toInt()
                .coerceAtLeast(1)
            val width = crop.width() / step
            val height = crop.height() / step
            if (min(width, height) < 32) return

            if (samples.size != width * height) samples = ByteArray(width * height)
            val plane = image.planes[0]
            val buffer = plane.buffer
            val base = buffer.position() + crop.top * plane.rowStride +
                crop.left * plane.pixelStride
            val columnStep = plane.pixelStride * step
            var out = 0
            for (row in 0 until height) {
                val rowStart = base + row * step * plane.rowStride
                // Contiguous pixels at step 1 allow a bulk read of each row. The other path uses
                // absolute reads from the base computed above.
                if (columnStep == 1) {
                    buffer.position(rowStart)
                    buffer.get(samples, out, width)
                    out += width
                } else {
                    for (col in 0 until width) {
                        samples[out++] = buffer.get(rowStart + col * columnStep)
                    }
                }
            }

            val mat = luma ?: Mat().also { luma = it }
            mat.create(height, width, CvType.CV_8UC1)
            mat.put(0, 0, samples)

            // detection runs on the downsampled luma plane
            val inspection = DocumentVision.inspect(mat, true)

            // buffer coordinates -> sensor -> view
            val bufferToSensor = Matrix()
            // A singular transform drops the frame without publishing.
            val invertible = image.imageInfo.sensorToBufferTransformMatrix.invert(bufferToSensor)
            if (!invertible) return
            val bufferToView = Matrix().apply { setConcat(matrix, bufferToSensor) }
            val roi = RectF(crop)
            bufferToView.mapRect(roi)

            // Corners come back in subsampled pixels, so multiplying by step and adding the crop
            // offset restores full buffer pixels.
            val quad = inspection.contour?.let { contour ->
                val points = contour.corners.flatMap { corner ->
                    listOf(
                        (crop.left + corner.x * step).toFloat(),
                        (crop.top + corner.y * step).toFloat()
                    )
                }.toFloatArray()
                bufferToView.mapPoints(points)
                points.asList().chunked(2).map { Vertex(it[0].toDouble(), it[1].toDouble()) }
                    .let(Quadrilateral.Companion::order)
            }
            publish(LiveFrame(quad, roi, inspection.quality, now))
        } catch (e: RuntimeException) {
            publish(null)
        } catch (e: OutOfMemoryError) {
            publish(null)
        } finally {
            image.close()
        }
    }

    /**
     * After this, analyze returns at once; the Mat is released and the sample array dropped.
     */
    fun close() {
        closed = true
        luma?.release()
        luma = null
        samples = ByteArray(0)
    }
}
