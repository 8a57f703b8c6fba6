package com.brironex.idscan.capture

import java.io.File

/**
 * The two sides of one document, each a photo on disk.
 *
 * @param front the front photo; null before it has been captured.
 * @param back the back photo; null before it has been captured.
 */
data class CapturedSides(
    val front: File?,
    val back: File?,
) {
    /** The file for [side], or null before that side has been captured. */
    fun file(side: DocumentSide): File? = when (side) {
        DocumentSide.Front -> front
        DocumentSide.Back -> back
    }

    /** The side to capture next, Front first, then Back; null once both are captured. */
    val next: DocumentSide?
        get() = when {
            // Only presence counts here. A back captured before the front still gives Front, and
            // once that front arrives the result is null.
            front == null -> DocumentSide.Front
            back == null -> DocumentSide.Back
            else -> null
        }
}
