/*
 * Locates a card-shaped document in grayscale images with OpenCV and rates how usable the found
 * region is. The Bitmap entry point shrinks the image so its longer side is at most 720 pixels,
 * converts it to gray, runs the shared contour search and scales the corners back to the original
 * size. inspect runs the same search on a gray Mat already at hand. It then warps the
 * quadrilateral to a view whose long side is 240 pixels and measures brightness, focus and glare
 * on its inner part. Native Mats are released in finally blocks.
 */
package com.brironex.idscan.vision

import android.graphics.Bitmap
import org.opencv.android.OpenCVLoader
import org.opencv.android.Utils
import org.opencv.core.Core
import org.opencv.core.CvType
import org.opencv.core.Mat
import org.opencv.core.MatOfDouble
import org.opencv.core.MatOfPoint
import org.opencv.core.MatOfPoint2f
import org.opencv.core.Point
import org.opencv.core.Rect
import org.opencv.core.Size
import org.opencv.imgproc.Imgproc
import kotlin.math.abs
import kotlin.math.max
import kotlin.math.min
import kotlin.math.roundToInt

internal object DocumentVision {
    /**
     * Loads OpenCV lazily, once. The value is true only when initLocal succeeds, and that success
     * also limits OpenCV to one thread. A LinkageError such as UnsatisfiedLinkError yields false
     * instead of propagating.
     */
    val available: Boolean by lazy {
        try {
            (OpenCVLoader.initLocal()).also { initialized ->
                if (initialized) Core.setNumThreads(1)
            }
        } catch (_: LinkageError) {
            false
        }
    }

    fun findDocument(bitmap: Bitmap): Quadrilateral? {
        if (!available) return null
        // Only shrinks, never enlarges: 1440x1080 gives scale 0.5 and a 720x540 copy, while a
        // 640x480 image keeps scale 1.
        val scale = min(1.0, 720.0 / max(bitmap.width, bitmap.height))
        // coerceAtLeast(1) keeps a very thin bitmap from rounding to a zero-sized dimension.
        val scaled = Bitmap.createScaledBitmap(
            bitmap,
            (bitmap.width * scale).roundToInt().coerceAtLeast(1),
            (bitmap.height * scale).roundToInt().coerceAtLeast(1),
            true,
        )
        val source = Mat()
        val gray = Mat()
        try {
            Utils.bitmapToMat(scaled, source)
            Imgproc.cvtColor(source, gray, Imgproc.COLOR_RGBA2GRAY)
            // The factors come from the actual Mat size rather than from scale, so rounding in the
            // scaled size is undone. For example, 1000 columns shrunk to 720 gives xScale
            // 1000/720.
            val xScale = bitmap.width.toDouble() / gray.cols()
            val yScale = bitmap.height.toDouble() / gray.rows()
            return findDocument(gray)?.map { vertex ->
                Vertex(vertex.x * xScale, vertex.y * yScale)
            }
        } finally {
            gray.release()
            source.release()
            // createScaledBitmap may return the input itself when the size is unchanged, so only a
            // distinct copy is recycled and the caller's bitmap survives.
            if (scaled !== bitmap) scaled.recycle()
        }
    }

    /**
     * Returned corners stay in the coordinates of gray. videoLuma lowers the brightness treated as
     * clipped from 249 to 234.
     */
    fun inspect(gray: Mat, videoLuma: Boolean = false): FrameDetection {
        // With no document, light is the mean of the centred rectangle of half width and half
        // height, focus is 0 and no glare is reported.
        val contour = findDocument(gray)
            ?: return FrameDetection(
                contour = null,
                quality = FrameQuality(
                    light = gray
                        .submat(
                            Rect(
                                gray.cols() / 4,
                                gray.rows() / 4,
                                gray.cols() / 2,
                                gray.rows() / 2,
                            ),
                        )
                        .useAndRelease { Core.mean(it).`val`[0] },
                    focus = 0.0,
                    possibleGlare = false,
                ),
            )
        // A 480x300 quad gives ratio 0.5 and a 240x150 warp.
        val ratio = 240.0 / max(contour.width, contour.height)
        val width = (contour.width * ratio).roundToInt()
        val height = (contour.height * ratio).roundToInt()
        val source = contour.toMat()
        // Target corners run clockwise from the origin, so the source corners must follow the same
        // order or the warp mirrors or twists the card.
        val target = MatOfPoint2f(
            Point(0.0, 0.0),
            Point(width - 1.0, 0.0),
            Point(width - 1.0, height - 1.0),
            Point(0.0, height - 1.0),
        )
        val warped = Mat()
        val transform = Imgproc.getPerspectiveTransform(source, target)
        try {
            Imgproc.warpPerspective(gray, warped, transform, Size(width.toDouble(), height.toDouble()))
            val clippedLevel = if (videoLuma) 234.0 else 249.0
            // Trims a twelfth from each side to drop card edges and background. For 240x150 this
            // gives Rect(20, 12, 200, 125).
            val quality = warped
                .submat(Rect(width / 12, height / 12, width * 5 / 6, height * 5 / 6))
                .useAndRelease { foreground -> qualityOf(foreground, clippedLevel) }
            return FrameDetection(contour, quality)
        } finally {
            transform.release()
            warped.release()
            target.release()
            source.release()
        }
    }

    private fun findDocument(gray: Mat): Quadrilateral? {
        // Frames under 32 pixels on either side are rejected outright.
        if (min(gray.rows(), gray.cols()) < 32) return null
        val frameArea = gray.total().toDouble()
        val blurred = Mat()
        val edges = Mat()
        val closeKernel = Imgproc.getStructuringElement(Imgproc.MORPH_RECT, Size(3.0, 3.0))
        val hierarchy = Mat()
        var best: Quadrilateral? = null
        var bestScore = 0.0

        // Edits mask in place, closing small gaps with the 3x3 kernel. It keeps contours covering
        // 4.5% to 87% of the frame and tests the 24 largest. best and bestScore persist across
        // calls, so candidates from every pass compete.
        fun consider(mask: Mat) {
            Imgproc.morphologyEx(mask, mask, Imgproc.MORPH_CLOSE, closeKernel)
            val contours = ArrayList<MatOfPoint>()
            try {
                Imgproc.findContours(mask, contours, hierarchy, Imgproc.RETR_LIST, Imgproc.CHAIN_APPROX_SIMPLE)
                contours
                    .map { it to abs(Imgproc.contourArea(it)) }
                    .filter { (_, area) ->
                        val portion = area / frameArea
                        portion in 0.045..0.87
                    }
                    .sortedByDescending { (_, area) -> area }
                    .take(24)
                    .forEach { (contour, area) ->
                        val quad = fit(contour, gray.cols(), gray.rows()) ?: return@forEach
                        // Rejects contours whose own area strays more than roughly 18% below or
                        // 16% above the fitted quad, meaning the outline is not really four-sided.
                        val geometryRatio = area / quad.area
                        if (geometryRatio !in 0.82..1.16) return@forEach
                        // aspect is always at least 1, regardless of orientation.
                        val aspect = max(quad.width, quad.height) / min(quad.width, quad.height)
                        // Favours large, right-angled quads close to the expected card aspect ratio.
                        val score = quad.area * (1.0 - quad.maxAngleCosine() * 0.45) *
                            (1.0 - abs(aspect - DocumentGuide.cardRatio) * 0.24)
                        if (score > bestScore) {
                            best = quad
                            bestScore = score
                        }
                    }
            } finally {
                contours.forEach(MatOfPoint::release)
            }
        }

        try {
            Imgproc.GaussianBlur(gray, blurred, Size(5.0, 5.0), 0.0)
            // Two Canny sensitivities, with low/high thresholds of 18/45 and 48/120. Both passes
            // reuse the edges Mat.
            listOf(18.0, 48.0).forEach { threshold ->
                Imgproc.Canny(blurred, edges, threshold, threshold * 2.5)
                consider(edges)
            }
            // The Otsu binarisation runs only when neither Canny pass produced a candidate. It
            // overwrites edges.
            if (best == null) {
                Imgproc.threshold(blurred, edges, 0.0, 255.0, Imgproc.THRESH_BINARY or Imgproc.THRESH_OTSU)
                consider(edges)
            }
            return best
        } finally {
            hierarchy.release()
            closeKernel.release()
            edges.release()
            blurred.release()
        }
    }

    private fun fit(contour: MatOfPoint, columns: Int, rows: Int): Quadrilateral? {
        val input = MatOfPoint2f(*contour.toArray().copyOf())
        val approximated = MatOfPoint2f()
        val convex = MatOfPoint()
        try {
            val perimeter = Imgproc.arcLength(input, true)
            // Tries tolerances of 1.8% and then 2.8% of the perimeter, e.g. 18 and 28 pixels for a
            // 1000-pixel outline. The first approximation passing every check is returned.
            listOf(0.018, 0.028).forEach { epsilon ->
                Imgproc.approxPolyDP(input, approximated, perimeter * epsilon, true)
                if (approximated.total() != 4L) return@forEach
                val corners = approximated.toArray()
                convex.fromArray(*corners.copyOf())
                if (!Imgproc.isContourConvex(convex)) return@forEach
                // Corners must lie at least 2 pixels inside the frame.
                if (corners.any { it.x !in 2.0..columns - 3.0 || it.y !in 2.0..rows - 3.0 }) return@forEach
                val ordered = Quadrilateral.order(corners.map { Vertex(it.x, it.y) })
                // For a 720x540 frame the shortest side must reach 54 pixels.
                if (ordered.shortestSide < min(columns, rows) * 0.1) return@forEach
                val aspect = max(ordered.width, ordered.height) / min(ordered.width, ordered.height)
                if (aspect !in 1.16..2.3 || ordered.skew >= 2.2 || ordered.maxAngleCosine() >= 0.64) return@forEach
                return ordered
            }
            return null
        } finally {
            convex.release()
            approximated.release()
            input.release()
        }
    }

    private fun qualityOf(gray: Mat, clippedLevel: Double): FrameQuality {
        val edges = Mat()
        val localMean = MatOfDouble()
        val localDeviation = MatOfDouble()
        try {
            // A 16-bit signed output keeps negative Laplacian responses. Focus is their variance,
            // so sharper edges give larger values.
            Imgproc.Laplacian(gray, edges, CvType.CV_16S)
            Core.meanStdDev(edges, localMean, localDeviation)
            val deviation = localDeviation.toArray().first()
            return FrameQuality(
                light = Core.mean(gray).`val`[0],
                focus = deviation * deviation,
                possibleGlare = hasHotSpot(gray, clippedLevel),
            )
        } finally {
            localDeviation.release()
            localMean.release()
            edges.release()
        }
    }

    /**
     * A bright blob counts as glare when it covers 2.5% to 15% of the area and sits fully inside
     * the image with a margin of a third of its shorter side, at least 3 pixels. The padded box
     * around it must also be noticeably darker than level. A 30x20 blob gets a 6-pixel margin.
     */
    private fun hasHotSpot(gray: Mat, level: Double): Boolean {
        val hot = Mat()
        val hierarchy = Mat()
        val contours = ArrayList<MatOfPoint>()
        return try {
            Imgproc.threshold(gray, hot, level, 255.0, Imgproc.THRESH_BINARY)
            Imgproc.findContours(hot, contours, hierarchy, Imgproc.RETR_EXTERNAL, Imgproc.CHAIN_APPROX_SIMPLE)
            contours.any { contour ->
                val areaPortion = Imgproc.contourArea(contour) / gray.total().toDouble()
                if (areaPortion !in 0.025..0.15) return@any false
                val rectangle = Imgproc.boundingRect(contour)
                val margin = min(rectangle.width, rectangle.height) / 3
                if (
                    margin < 3 ||
                    rectangle.x < margin ||
                    rectangle.y < margin ||
                    rectangle.x + rectangle.width + margin > gray.cols() ||
                    rectangle.y + rectangle.height + margin > gray.rows()
                ) {
                    return@any false
                }
                val surroundings = gray.submat(
                    Rect(
                        rectangle.x - margin,
                        rectangle.y - margin,
                        rectangle.width + margin * 2,
                        rectangle.height + margin * 2,
                    ),
                ).useAndRelease { Core.mean(it).`val`[0] }
                // The padded mean includes the blob itself. With level 249 it must fall below 216.
                surroundings < level - 33
            }
        } finally {
            contours.forEach(MatOfPoint::release)
            hierarchy.release()
            hot.release()
        }
    }

    /**
     * Corner order is kept as stored, which inspect relies on for the perspective transform.
     */
    private fun Quadrilateral.toMat(): MatOfPoint2f = MatOfPoint2f(
        *corners.map { Point(it.x, it.y) }.toTypedArray(),
    )

    /**
     * Releases the Mat even if block throws, so submat headers from inspect and hasHotSpot are
     * freed on every path.
     */
    private inline fun <T : Mat, R> T.useAndRelease(block: (T) -> R): R =
        try {
            block(this)
        } finally {
            release()
        }
}
