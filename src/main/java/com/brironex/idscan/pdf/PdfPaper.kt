/*
 * Portrait page sizes per paper; dimensions() returns them unchanged for Portrait and swapped for
 * any other orientation.
 */
package com.brironex.idscan.pdf

enum class PdfPaper(val portraitWidth: Double, val portraitHeight: Double) {
    A4(mmToPoints(210.0), mmToPoints(297.0)),
    A5(mmToPoints(148.0), mmToPoints(210.0)),
    Letter(612.0, 792.0);

    fun dimensions(orientation: PdfOrientation): PdfSize = when (orientation) {
        PdfOrientation.Portrait -> PdfSize(portraitWidth, portraitHeight)
        else -> PdfSize(portraitHeight, portraitWidth)
    }
}
