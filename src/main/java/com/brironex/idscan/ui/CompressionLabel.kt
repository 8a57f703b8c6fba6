package com.brironex.idscan.ui

import com.brironex.idscan.pdf.PdfCompression
import com.brironex.idscan.pdf.label

/**
 * Function object, usable wherever a (PdfCompression) -> Int is expected.
 */
private class CompressionLabel : (PdfCompression) -> Int {
    override fun invoke(compression: PdfCompression): Int =
        compression.label()
}
