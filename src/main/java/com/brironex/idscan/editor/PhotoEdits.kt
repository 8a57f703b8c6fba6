/*
 * Holds a photo's crop, rotation and tone settings as an immutable value, with a color matrix
 * builder and a round trip to a flat DoubleArray. encode writes rotation, brightness, contrast and
 * an auto-crop flag, then eight crop coordinates if a crop exists, so decode accepts only lengths
 * 4 or 12. Crop corners are normalized to 0..1, and moveCorner and decodeCrop only yield crops
 * that pass isValidCrop.
 */
package com.brironex.idscan.editor

import com.brironex.idscan.vision.Quadrilateral
import com.brironex.idscan.vision.Vertex
import kotlin.math.pow

data class PhotoEdits(
    val crop: Quadrilateral? = null,
    val rotation: Int = 0,
    val brightness: Int = 0,
    val contrast: Int = 0,
    val useAutoCrop: Boolean = false,
) {
    val hasAdjustments: Boolean
        get() = crop != null || rotation != 0 || brightness != 0 || contrast != 0

    val hasTone: Boolean
        get() = brightness != 0 || contrast != 0

    /**
     * Keeps rotation within 0..270 when it starts there, so 270 wraps to 0.
     */
    fun rotateClockwise(): PhotoEdits = copy(rotation = (rotation + 90) % 360)

    /** Row-major 4x5 ColorMatrix (input [r,g,b,a,1] -> output [r,g,b,a,_]). */
    fun toneMatrix(): FloatArray {
        // Contrast scales exponentially: +100 doubles, -100 halves and 0 gives 1.
        val c = 2.0.pow(contrast.toDouble() / 100.0).toFloat()
        // The offset keeps mid-gray 128 fixed under contrast, then adds brightness scaled by 0.9.
        // With contrast 100 and brightness 0, c is 2 and t is -128, so 128 maps to 128.
        val t = brightness * 0.9f + 128f * (1f - c)
        return floatArrayOf(
            c, 0f, 0f, 0f, t,
            0f, c, 0f, 0f, t,
            0f, 0f, c, 0f, t,
            0f, 0f, 0f, 1f, 0f,
        )
    }

    fun encode(): DoubleArray = doubleArrayOf(
        rotation.toDouble(),
        brightness.toDouble(),
        contrast.toDouble(),
        if (useAutoCrop) 1.0 else 0.0,
    ) + (crop?.encode() ?: DoubleArray(0))

    companion object {
        fun decode(values: DoubleArray?): PhotoEdits {
            // Any other length falls back to default edits.
            if (values == null || (values.size != 4 && values.size != 12)) return PhotoEdits()
            // Rotations other than right angles reset to 0, and brightness and contrast are
            // clamped to -100..100.
            val rotation = values[0].toInt().let { if (it in setOf(0, 90, 180, 270)) it else 0 }
            val brightness = values[1].toInt().coerceIn(-100, 100)
            val contrast = values[2].toInt().coerceIn(-100, 100)
            val autoCrop = values[3] == 1.0
            // An invalid crop decodes to null, but the other settings are kept.
            val crop = if (values.size == 12) decodeCrop(values.copyOfRange(4, 12)) else null
            return PhotoEdits(crop, rotation, brightness, contrast, autoCrop)
        }
    }
}

/**
 * Whole-image crop in normalized coordinates, ordered top-left, top-right, bottom-right,
 * bottom-left.
 */
val fullPhotoCrop = Quadrilateral(
    Vertex(0.0, 0.0),
    Vertex(1.0, 0.0),
    Vertex(1.0, 1.0),
    Vertex(0.0, 1.0),
)

/**
 * Clamps the moved corner to the unit square. If the result fails isValidCrop, the receiver is
 * returned unchanged.
 */
fun Quadrilateral.moveCorner(index: Int, point: Vertex): Quadrilateral {
    val next = corners.toMutableList()
    next[index] = Vertex(
        x = point.x.coerceIn(0.0, 1.0),
        y = point.y.coerceIn(0.0, 1.0),
    )
    val moved = Quadrilateral(next[0], next[1], next[2], next[3])
    return if (moved.isValidCrop()) moved else this
}

fun Quadrilateral.encode(): DoubleArray =
    corners.flatMap { listOf(it.x, it.y) }.toDoubleArray()

fun decodeCrop(values: DoubleArray?): Quadrilateral? {
    if (values == null || values.size != 8) return null
    val corners = values.asList().chunked(2).map { (x, y) -> Vertex(x, y) }
    return Quadrilateral(corners[0], corners[1], corners[2], corners[3])
        .takeIf { it.isValidCrop() }
}

fun Quadrilateral.isValidCrop(): Boolean {
    val corners = corners
    // Rejects tiny or sliver shapes using area and side thresholds in normalized units.
    if (area < 0.012 || shortestSide < 0.025) return false
    if (corners.any { corner -> corner.x !in 0.0..1.0 || corner.y !in 0.0..1.0 }) return false
    // Every consecutive corner triple must turn the same way, with a cross product above a small
    // margin. This rules out concave shapes, reversed order and near-collinear corners.
    // fullPhotoCrop gives a cross product of 1 at each corner.
    return corners.indices.all { index ->
        val previous = corners[index]
        val current = corners[(index + 1) % 4]
        val next = corners[(index + 2) % 4]
        val cross = (current.x - previous.x) * (next.y - current.y) -
            (current.y - previous.y) * (next.x - current.x)
        cross > 0.0004
    }
}
