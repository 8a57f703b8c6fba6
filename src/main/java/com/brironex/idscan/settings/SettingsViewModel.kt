package com.brironex.idscan.settings

import android.content.Context
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore

/**
 * Every key below lives in this one "appearance" store, and the delegate yields one shared
 * instance per process.
 */
private val Context.appearanceStore by preferencesDataStore("appearance")
/**
 * Key names identify values on disk, so renaming a key leaves the earlier value unread.
 */
private val themeKey = stringPreferencesKey("theme")
private val motionKey = booleanPreferencesKey("reduced_motion")
private val historyKey = booleanPreferencesKey("history_enabled")
private val templateKey = stringPreferencesKey("default_pdf_template")
private val paperKey = stringPreferencesKey("default_pdf_paper")
private val qualityKey = stringPreferencesKey("default_pdf_quality")
private val compressionKey = stringPreferencesKey("default_pdf_compression")
private val nameKey = stringPreferencesKey("default_pdf_name")

/** Returns the enum constant named [value], or [fallback] when none matches. */
private inline fun <reified T : Enum<T>> enumOrDefault(value: String, fallback: T): T =
    enumValues<T>().firstOrNull { it.name == value } ?: fallback
