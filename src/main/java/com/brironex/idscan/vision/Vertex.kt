package com.brironex.idscan.vision

import kotlin.math.hypot

/** A point of a [Quadrilateral], in pixels or in 0..1 fractions of an image. */
data class Vertex(val x: Double, val y: Double) {
    fun distanceTo(other: Vertex): Double = hypot(x - other.x, y - other.y)
}
