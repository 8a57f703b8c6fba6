/*
 * Camera toggles; these defaults match those used when no value is stored.
 */
package com.brironex.idscan.settings

data class CameraPreferences(
    val autoCapture: Boolean = false,
    val flash: Boolean = false,
    val guides: Boolean = true,
    val qualityWarnings: Boolean = true,
    val autoCorrect: Boolean = true,
)
