/*
 * Each key names the stored boolean, so changing one drops its saved value.
 */
package com.brironex.idscan.settings

enum class CameraSetting(val key: String) {
    AutoCapture("auto_capture"),
    Flash("flash_on_capture"),
    Guides("camera_guides"),
    QualityWarnings("quality_warnings"),
    AutoCorrect("auto_correct"),
}
