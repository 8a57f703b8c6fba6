package com.brironex.idscan.ui

import com.brironex.idscan.pdf.PdfTemplate
import com.brironex.idscan.settings.SettingsViewModel

/**
 * Passes the chosen template straight to the view model and keeps no state.
 */
private class TemplateSetter(
    private val viewModel: SettingsViewModel
) : (PdfTemplate) -> Unit {
    override fun invoke(template: PdfTemplate) =
        viewModel.setDefaultTemplate(template)
}
