/*
 * Pairs a found document outline, if any, with its frame quality.
 */
package com.brironex.idscan.vision

internal data class FrameDetection(
    val contour: Quadrilateral?,
    val quality: FrameQuality,
)
