/*
 * Keeps FLAG_SECURE on the current activity's window while at least one ProtectSensitiveScreen
 * call is composed, counting callers per window in a shared map. The first caller records whether
 * the window was already secure and adds the flag; the last disposal removes the entry and clears
 * the flag only if this code added it.
 */
package com.brironex.idscan.storage

import android.view.Window
import android.view.WindowManager
import androidx.activity.compose.LocalActivity
import androidx.compose.runtime.Composable
import androidx.compose.runtime.DisposableEffect

private const val Secure = WindowManager.LayoutParams.FLAG_SECURE

/**
 * users counts active callers for one window; originallySecure is read before the flag is added.
 */
private data class WindowProtection(val originallySecure: Boolean, var users: Int = 1)

private val protectedWindows = mutableMapOf<Window, WindowProtection>()

@Composable
fun ProtectSensitiveScreen() {
    val window = LocalActivity.current?.window
    DisposableEffect(window) {
        if (window != null) {
            val protection = protectedWindows[window]
            if (protection == null) {
                protectedWindows[window] = WindowProtection(
                    originallySecure = window.attributes.flags and Secure != 0,
                )
                window.addFlags(Secure)
            } else {
                protection.users += 1
            }
        }
        onDispose {
            if (window != null) {
                // getValue throws if the entry is missing, but the effect start always created or
                // incremented it.
                val protection = protectedWindows.getValue(window)
                protection.users -= 1
                if (protection.users == 0) {
                    protectedWindows.remove(window)
                    if (!protection.originallySecure) window.clearFlags(Secure)
                }
            }
        }
    }
}
