/*
 * The theme choice, stored by constant name, so renaming a constant resets saved themes.
 */
package com.brironex.idscan.settings

enum class AppTheme { System, Light, Dark }
