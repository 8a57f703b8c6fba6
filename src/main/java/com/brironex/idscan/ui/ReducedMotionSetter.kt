package com.brironex.idscan.ui

import com.brironex.idscan.settings.SettingsViewModel

/**
 * Passes the toggle value straight to the view model and keeps no state.
 */
private class ReducedMotionSetter(
    private val viewModel: SettingsViewModel
) : (Boolean) -> Unit {
    override fun invoke(enabled: Boolean) =
        viewModel.setReducedMotion(enabled)
}
