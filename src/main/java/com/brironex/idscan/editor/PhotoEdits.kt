package com.brironex.idscan.editor

import com.brironex.idscan.vision.Quadrilateral
import kotlin.math.pow

data class PhotoEdits(
    val crop: Quadrilateral? = null,
    val rotation: Int = 0,
    val brightness: Int = 0,
    val contrast: Int = 0,
    val useAutoCrop: Boolean = false,
) {
    /**
     * useAutoCrop alone does not count as an adjustment; only crop, rotation and tone do.
     */
    val hasAdjustments: Boolean
        get() = crop != null || rotation != 0 || brightness != 0 || contrast != 0

    val hasTone: Boolean
        get() = brightness != 0 || contrast != 0

    /**
     * Stays within 0, 90, 180 and 270 if it starts there.
     */
    fun rotateClockwise(): PhotoEdits = copy(rotation = (rotation + 90) % 360)

    /** Row-major 4x5 ColorMatrix (input [r,g,b,a,1] -> output [r,g,b,a,_]). */
    fun toneMatrix(): FloatArray {
        // A contrast of -100 halves, 0 keeps and 100 doubles. The 128*(1-c) term keeps mid-gray
        // fixed. For example, contrast 100 and brightness 50 give c=2 and t=45-128=-83.
        val c = 2.0.pow(contrast.toDouble() / 100.0).toFloat()
        val t = brightness * 0.9f + 128f * (1f - c)
        return floatArrayOf(
            c, 0f, 0f, 0f, t,
            0f, c, 0f, 0f, t,
            0f, 0f, c, 0f, t,
            0f, 0f, 0f, 1f, 0f,
        )
    }

    /**
     * Four scalars, plus eight crop coordinates when a crop is set. decode accepts only this
     * 4-or-12 layout.
     */
    fun encode(): DoubleArray = doubleArrayOf(
        rotation.toDouble(),
        brightness.toDouble(),
        contrast.toDouble(),
        if (useAutoCrop) 1.0 else 0.0,
    ) + (crop?.encode() ?: DoubleArray(0))

    companion object {
        fun decode(values: DoubleArray?): PhotoEdits {
            // Any other length yields default edits instead of a partial decode.
            if (values == null || (values.size != 4 && values.size != 12)) return PhotoEdits()
            // Unknown rotations fall back to 0. Tone values are clamped, and a crop that fails
            // isValidCrop becomes null.
            val rotation = values[0].toInt().let { if (it in setOf(0, 90, 180, 270)) it else 0 }
            val brightness = values[1].toInt().coerceIn(-100, 100)
            val contrast = values[2].toInt().coerceIn(-100, 100)
            val autoCrop = values[3] == 1.0
            val crop = if (values.size == 12) decodeCrop(values.copyOfRange(4, 12)) else null
            return PhotoEdits(crop, rotation, brightness, contrast, autoCrop)
        }
    }
}
