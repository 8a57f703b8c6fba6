/*
 * Lists PDF layout templates, each with a default page orientation and default gap in millimetres.
 */
package com.brironex.idscan.pdf

enum class PdfTemplate(
    val defaultOrientation: PdfOrientation,
    val defaultGapMm: Int
) {
    Classic(PdfOrientation.Portrait, 14),
    Horizontal(PdfOrientation.Landscape, 12),
    Compact(PdfOrientation.Portrait, 4),
    SeparatePages(PdfOrientation.Portrait, 0),
    ActualSize(PdfOrientation.Portrait, 8)
}
