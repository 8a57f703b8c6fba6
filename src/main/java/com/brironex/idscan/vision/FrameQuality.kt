/*
 * Holds mean brightness, Laplacian-variance focus, and a glare flag for a frame.
 */
package com.brironex.idscan.vision

data class FrameQuality(
    val light: Double,
    val focus: Double,
    val possibleGlare: Boolean,
)
