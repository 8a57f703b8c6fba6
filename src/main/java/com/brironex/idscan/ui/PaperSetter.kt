package com.brironex.idscan.ui

import com.brironex.idscan.pdf.PdfPaper
import com.brironex.idscan.settings.SettingsViewModel

/**
 * Passes the chosen paper straight to the view model and keeps no state.
 */
private class PaperSetter(
    private val viewModel: SettingsViewModel
) : (PdfPaper) -> Unit {
    override fun invoke(paper: PdfPaper) =
        viewModel.setDefaultPaper(paper)
}
