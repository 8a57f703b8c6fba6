/*
 * Lists seven settings dialog kinds as enum constants.
 */
package com.brironex.idscan.ui

enum class SettingsDialog { Name, ClearHistory, ClearTemporary, Data, About, Help, Legal }
