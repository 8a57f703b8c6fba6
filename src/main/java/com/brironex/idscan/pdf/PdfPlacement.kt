/*
 * Pairs an integer image value with an x/y position and a PdfSize.
 */
package com.brironex.idscan.pdf

data class PdfPlacement(
    val image: Int,
    val x: Double,
    val y: Double,
    val size: PdfSize,
)
