package com.brironex.idscan.ui

import com.brironex.idscan.pdf.PdfQuality
import com.brironex.idscan.settings.SettingsViewModel

/**
 * Passes the chosen quality straight to the view model and keeps no state.
 */
private class QualitySetter(
    private val viewModel: SettingsViewModel
) : (PdfQuality) -> Unit {
    override fun invoke(quality: PdfQuality) =
        viewModel.setDefaultQuality(quality)
}
