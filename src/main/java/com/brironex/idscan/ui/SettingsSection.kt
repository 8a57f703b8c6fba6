/*
 * Defines a fixed set of settings sections, each pairing a title string, a summary string and an
 * icon drawable by Android resource id.
 */
package com.brironex.idscan.ui

import androidx.annotation.DrawableRes
import androidx.annotation.StringRes
import com.brironex.idscan.R

/**
 * The fields hold resource ids, not text or images, so callers must resolve them through
 * resources; declaration order sets each entry's ordinal and the order of values().
 */
enum class SettingsSection(
    @StringRes val title: Int,
    @StringRes val summary: Int,
    @DrawableRes val icon: Int
) {
    /**
     * Camera is declared first, so its ordinal is 0; App, declared last, has ordinal 4.
     */
    Camera(
        R.string.camera_settings,
        R.string.settings_camera_summary,
        R.drawable.ic_scan
    ),
    Pdf(
        R.string.settings_pdf_defaults,
        R.string.settings_pdf_summary,
        R.drawable.ic_pdf
    ),
    Privacy(
        R.string.settings_privacy,
        R.string.settings_privacy_summary,
        R.drawable.ic_shield
    ),
    Appearance(
        R.string.appearance,
        R.string.settings_appearance_summary,
        R.drawable.ic_settings
    ),
    App(
        R.string.settings_application,
        R.string.settings_app_summary,
        R.drawable.brironex_mark
    )
}
