package com.brironex.idscan.ui

import com.brironex.idscan.pdf.PdfTemplate
import com.brironex.idscan.pdf.label

/**
 * Function object, usable wherever a (PdfTemplate) -> Int is expected.
 */
private class TemplateLabel : (PdfTemplate) -> Int {
    override fun invoke(template: PdfTemplate): Int =
        template.label()
}
