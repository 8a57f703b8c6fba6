/*
 * Names each screen and pairs it with a fixed lowercase route string.
 */
package com.brironex.idscan.ui

enum class Destination(val route: String) {
  Home("home"),
  Settings("settings"),
  Scan("scan"),
  Import("import"),
  Recent("recent")
}
