package com.brironex.idscan.ui

import com.brironex.idscan.pdf.PdfQuality
import com.brironex.idscan.pdf.label

/**
 * Function object, usable wherever a (PdfQuality) -> Int is expected.
 */
private class QualityLabel : (PdfQuality) -> Int {
    override fun invoke(quality: PdfQuality): Int =
        quality.label()
}
