/*
 * Defines the app's fixed light and dark Material 3 palettes and applies one of them. useDarkTheme
 * turns the stored AppTheme setting into a dark flag, and BrironexTheme takes that flag to pick
 * the palette, so a caller can also pass a flag that did not come from the setting.
 */
package com.brironex.idscan.ui

import androidx.compose.foundation.isSystemInDarkTheme
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.darkColorScheme
import androidx.compose.material3.lightColorScheme
import androidx.compose.runtime.Composable
import androidx.compose.ui.graphics.Color

import com.brironex.idscan.settings.AppTheme

/**
 * Color roles not set here keep the lightColorScheme defaults.
 */
private val Light = lightColorScheme(
  primary = Color(0xFF4F46E5),
  onPrimary = Color.White,
  primaryContainer = Color(0xFFE9E7FF),
  onPrimaryContainer = Color(0xFF302799),
  background = Color(0xFFF8FAFC),
  onBackground = Color(0xFF0F172A),
  surface = Color.White,
  onSurface = Color(0xFF0F172A),
  surfaceVariant = Color(0xFFEEF2FA),
  onSurfaceVariant = Color(0xFF46536B),
  outline = Color(0xFF66738D),
  outlineVariant = Color(0xFFD9E1EE)
)

/**
 * Sets the same twelve roles as Light; other roles keep the darkColorScheme defaults.
 */
private val Dark = darkColorScheme(
  primary = Color(0xFF6366F1),
  onPrimary = Color(0xFF080B1B),
  primaryContainer = Color(0xFF2A2C57),
  onPrimaryContainer = Color(0xFFDEDFFF),
  background = Color(0xFF0B1120),
  onBackground = Color(0xFFF8FAFC),
  surface = Color(0xFF172033),
  onSurface = Color(0xFFF8FAFC),
  surfaceVariant = Color(0xFF232E47),
  onSurfaceVariant = Color(0xFFB6C2DB),
  outline = Color(0xFF9CAAC6),
  outlineVariant = Color(0xFF36445F)
)

@Composable
fun useDarkTheme(theme: AppTheme): Boolean =
  when (theme) {
    // Only System reads the device's dark-mode setting; Light and Dark ignore it.
    AppTheme.System -> isSystemInDarkTheme()
    AppTheme.Light -> false
    AppTheme.Dark -> true
  }

@Composable
fun BrironexTheme(dark: Boolean, content: @Composable () -> Unit) {
  MaterialTheme(colorScheme = if (dark) Dark else Light, content = content)
}
