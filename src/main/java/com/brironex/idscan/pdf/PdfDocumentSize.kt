/*
 * ID card sizes in millimetres, turned into PDF point page sizes.
 */
package com.brironex.idscan.pdf

enum class PdfDocumentSize(val widthMm: Double, val heightMm: Double) {
    Id1(85.6, 53.98),
    Id2(105.0, 74.0),
    Id3(125.0, 88.0);

    /**
     * An aspect of 1 or more, square included, gives landscape; below 1, for example 0.63, width
     * and height swap.
     */
    fun envelope(aspect: Double): PdfSize {
        val width = mmToPoints(widthMm)
        val height = mmToPoints(heightMm)
        return if (aspect >= 1) PdfSize(width, height) else PdfSize(height, width)
    }
}
