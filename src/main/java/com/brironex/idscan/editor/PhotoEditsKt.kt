@file:JvmName("PhotoEditsKt")

package com.brironex.idscan.editor

import com.brironex.idscan.vision.Quadrilateral
import com.brironex.idscan.vision.Vertex

/**
 * Corners run clockwise in y-down image coordinates, the winding isValidCrop requires.
 */
val fullPhotoCrop = Quadrilateral(
    Vertex(0.0, 0.0),
    Vertex(1.0, 0.0),
    Vertex(1.0, 1.0),
    Vertex(0.0, 1.0),
)

/**
 * The point is clamped to the unit square. A move that would break isValidCrop returns this
 * unchanged.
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
    // Pairs are read as x,y in corner order, matching encode.
    val corners = values.asList().chunked(2).map { (x, y) -> Vertex(x, y) }
    return Quadrilateral(corners[0], corners[1], corners[2], corners[3])
        .takeIf { it.isValidCrop() }
}

fun Quadrilateral.isValidCrop(): Boolean {
    val corners = corners
    if (area < 0.012 || shortestSide < 0.025) return false
    if (corners.any { corner -> corner.x !in 0.0..1.0 || corner.y !in 0.0..1.0 }) return false
    // Every turn through three consecutive corners must exceed 0.0004. Collinear, reversed or
    // self-crossing corner orders therefore fail.
    return corners.indices.all { index ->
        val previous = corners[index]
        val current = corners[(index + 1) % 4]
        val next = corners[(index + 2) % 4]
        val cross = (current.x - previous.x) * (next.y - current.y) -
            (current.y - previous.y) * (next.x - current.x)
        cross > 0.0004
    }
}
