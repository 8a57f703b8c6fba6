/*
 * Works on quads in unit-square coordinates: one function widens a detected quad for cropping, and
 * the other picks one CaptureAdvice per frame. assessFrame tests light, presence, size, aspect,
 * shape, position, glare and focus in that order and returns the first that fails, so only one
 * hint applies at a time.
 */
package com.brironex.idscan.vision

import kotlin.math.abs
import kotlin.math.min
import kotlin.ranges.coerceIn

/** Enlarges the quad about its center by up to 8%, keeping it inside the unit square. */
fun Quadrilateral.withCropMargin(): Quadrilateral {
    val center = Vertex(
        corners.sumOf { it.x } / 4.0,
        corners.sumOf { it.y } / 4.0
    )
    // largest scale up to 1.08 that keeps every corner within [0, 1]
    var scale = 1.08
    for (corner in corners) {
        val dx = corner.x - center.x
        val dy = corner.y - center.y
        // t is the scale at which this corner would reach the nearer border on each axis; a zero
        // offset can never reach it, so it contributes 1.08. For example, center x 0.5 and corner
        // x 0.98 give 0.5/0.48 ≈ 1.042, which is below 1.08 and becomes the limit.
        val t = min(
            when {
                dx < 0 -> (0.0 - center.x) / dx
                dx > 0 -> (1.0 - center.x) / dx
                else -> 1.08
            },
            when {
                dy < 0 -> (0.0 - center.y) / dy
                dy > 0 -> (1.0 - center.y) / dy
                else -> 1.08
            }
        )
        scale = min(scale, t)
    }
    return map { corner ->
        Vertex(
            x = (center.x + (corner.x - center.x) * scale).coerceIn(0.0, 1.0),
            y = (center.y + (corner.y - center.y) * scale).coerceIn(0.0, 1.0)
        )
    }
}

fun assessFrame(quad: Quadrilateral?, quality: FrameQuality, viewRatio: Double): CaptureAdvice {
    // first global signal, then geometry
    return when {
        // Light is checked before the quad, so a dark frame reports LowLight even when no document
        // was found.
        quality.light < 48 -> CaptureAdvice.LowLight
        quad == null -> CaptureAdvice.Align
        else -> {
            val corners = quad.corners
            val fillWidth = corners.maxOf { it.x } - corners.minOf { it.x }
            val fillHeight = corners.maxOf { it.y } - corners.minOf { it.y }
            val guideFillWidth = DocumentGuide.widthFraction(viewRatio)
            // This is the guide height as a fraction of view height, treating viewRatio as width
            // over height. With viewRatio 0.5, the width is 0.82 and the height is 0.82×0.5/1.586
            // ≈ 0.259, so guideTop ≈ 0.371 and guideLeft is 0.09.
            val guideFillHeight = guideFillWidth * viewRatio / DocumentGuide.cardRatio
            val guideTop = (1.0 - guideFillHeight) / 2.0
            val guideLeft = (1.0 - guideFillWidth) / 2.0
            when {
                // horizontal tolerance stays tighter than vertical
                fillWidth > guideFillWidth + 0.035 || fillHeight > guideFillHeight + 0.050 ->
                    CaptureAdvice.MoveAway
                // Rejects a quad whose on-screen width over height is under 1.13, well below
                // cardRatio.
                fillWidth * viewRatio < fillHeight * 1.13 ->
                    CaptureAdvice.Straighten
                fillWidth < guideFillWidth * 0.69 -> CaptureAdvice.MoveCloser
                else -> {
                    // scale x by the view ratio before measuring angles and tilt
                    val square = quad.map { Vertex(it.x * viewRatio, it.y) }
                    val tilt = abs(square.topRight.y - square.topLeft.y) /
                        abs(square.topRight.x - square.topLeft.x)
                    when {
                        square.skew > 1.32 || square.maxAngleCosine() > 0.31 ||
                            tilt > 0.23 -> CaptureAdvice.Straighten
                        // Each corner may sit up to 0.025 beyond the guide horizontally and 0.035
                        // vertically.
                        corners.any {
                            it.x < guideLeft - 0.025 || it.x > 1.0 - guideLeft + 0.025 ||
                                it.y < guideTop - 0.035 || it.y > 1.0 - guideTop + 0.035
                        } -> CaptureAdvice.Align
                        quality.possibleGlare -> CaptureAdvice.Glare
                        quality.focus < 55 -> CaptureAdvice.Blur
                        else -> CaptureAdvice.Ready
                    }
                }
            }
        }
    }
}
