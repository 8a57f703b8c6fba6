package com.brironex.idscan.ui

import com.brironex.idscan.pdf.PdfPaper
import com.brironex.idscan.pdf.label

/**
 * Function object, usable wherever a (PdfPaper) -> Int is expected.
 */
private class PaperLabel : (PdfPaper) -> Int {
    override fun invoke(paper: PdfPaper): Int =
        paper.label()
}
