/*
 * An immutable snapshot of every user setting; storageError is true when SettingsViewModel reports
 * a failed read or write.
 */
package com.brironex.idscan.settings

import com.brironex.idscan.pdf.PdfOptions

data class AppPreferences(
    val theme: AppTheme = AppTheme.System,
    val reducedMotion: Boolean = false,
    val camera: CameraPreferences = CameraPreferences(),
    val pdfDefaults: PdfOptions = PdfOptions(),
    val historyEnabled: Boolean = false,
    val storageError: Boolean = false,
)
