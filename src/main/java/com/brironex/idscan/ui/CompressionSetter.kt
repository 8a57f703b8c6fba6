package com.brironex.idscan.ui

import com.brironex.idscan.pdf.PdfCompression
import com.brironex.idscan.settings.SettingsViewModel

/**
 * Passes the chosen compression straight to the view model and keeps no state.
 */
private class CompressionSetter(
    private val viewModel: SettingsViewModel
) : (PdfCompression) -> Unit {
    override fun invoke(compression: PdfCompression) =
        viewModel.setDefaultCompression(compression)
}
