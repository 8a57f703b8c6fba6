/*
 * Reads every setting from one preferences DataStore, turns the raw values into an AppPreferences,
 * and exposes it as a StateFlow. Each setter goes through persist, which edits the store in
 * viewModelScope. DataStore then emits the new data, which flows back through the same mapping
 * into preferences. IOExceptions from reads and writes set two flags that are merged into
 * storageError, so the UI can report storage trouble while still showing values.
 */
package com.brironex.idscan.settings

import android.app.Application
import android.content.Context
import androidx.datastore.preferences.core.MutablePreferences
import androidx.datastore.preferences.core.Preferences
import androidx.datastore.preferences.core.booleanPreferencesKey
import androidx.datastore.preferences.core.edit
import androidx.datastore.preferences.core.emptyPreferences
import androidx.datastore.preferences.core.stringPreferencesKey
import androidx.datastore.preferences.preferencesDataStore
import androidx.lifecycle.AndroidViewModel
import androidx.lifecycle.viewModelScope
import com.brironex.idscan.pdf.PdfCompression
import com.brironex.idscan.pdf.PdfOptions
import com.brironex.idscan.pdf.PdfPaper
import com.brironex.idscan.pdf.PdfQuality
import com.brironex.idscan.pdf.PdfTemplate
import com.brironex.idscan.pdf.pdfFileName
import java.io.IOException
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.catch
import kotlinx.coroutines.flow.combine
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.stateIn
import kotlinx.coroutines.launch

/**
 * The preferencesDataStore delegate keeps a single store per process for this file name, and it
 * holds every setting here, not only appearance.
 */
private val Context.appearanceStore by preferencesDataStore("appearance")
private val themeKey = stringPreferencesKey("theme")
private val motionKey = booleanPreferencesKey("reduced_motion")
private val historyKey = booleanPreferencesKey("history_enabled")
/**
 * Enum settings are stored by constant name, so renaming a constant makes its saved value fall
 * back to the default.
 */
private val templateKey = stringPreferencesKey("default_pdf_template")
private val paperKey = stringPreferencesKey("default_pdf_paper")
private val qualityKey = stringPreferencesKey("default_pdf_quality")
private val compressionKey = stringPreferencesKey("default_pdf_compression")
/**
 * Holds the file name without its .pdf suffix, as written by setDefaultName.
 */
private val nameKey = stringPreferencesKey("default_pdf_name")

/** Returns the enum constant named [value], or [fallback] when none matches. */
private inline fun <reified T : Enum<T>> enumOrDefault(value: String, fallback: T): T =
    enumValues<T>().firstOrNull { it.name == value } ?: fallback

class SettingsViewModel(application: Application) : AndroidViewModel(application) {
    private val store = application.appearanceStore
    private val readError = MutableStateFlow(false)
    /**
     * A successful edit clears this flag and a failing one sets it, so it tracks only the latest
     * write.
     */
    private val writeError = MutableStateFlow(false)

    /**
     * Eagerly collected. A failed read falls back to default preferences and flags a storage
     * error instead of failing the flow.
     */
    val preferences: StateFlow<AppPreferences?> = combine(
        store.data.catch {
            // Other exceptions are rethrown and fail the flow. An IOException instead yields empty
            // preferences, so every field takes its default.
            if (it !is IOException) throw it
            readError.value = true
            emit(emptyPreferences())
        }.map { prefs ->
            val options = PdfOptions()
            AppPreferences(
                theme = prefs[themeKey].enumOr(AppTheme.System),
                reducedMotion = prefs[motionKey] ?: false,
                camera = CameraPreferences(
                    autoCapture = prefs.cameraSetting(CameraSetting.AutoCapture, default = false),
                    flash = prefs.cameraSetting(CameraSetting.Flash, default = false),
                    guides = prefs.cameraSetting(CameraSetting.Guides, default = true),
                    qualityWarnings = prefs.cameraSetting(CameraSetting.QualityWarnings, default = true),
                    autoCorrect = prefs.cameraSetting(CameraSetting.AutoCorrect, default = true),
                ),
                pdfDefaults = options.withTemplate(prefs[templateKey].enumOr(options.template)).copy(
                    paper = prefs[paperKey].enumOr(options.paper),
                    quality = prefs[qualityKey].enumOr(options.quality),
                    compression = prefs[compressionKey].enumOr(options.compression),
                    fileName = prefs[nameKey]
                        ?.takeIf { pdfFileName(it) != null }
                        ?: options.fileName,
                ),
                historyEnabled = prefs[historyKey] ?: false,
            )
        },
        readError,
        writeError,
    ) { preferences, readFailed, writeFailed ->
        preferences.copy(storageError = readFailed || writeFailed)
    }.stateIn(viewModelScope, SharingStarted.Eagerly, null)

    fun setTheme(theme: AppTheme) = persist { it[themeKey] = theme.name }
    fun setReducedMotion(reduced: Boolean) = persist { it[motionKey] = reduced }
    fun setCamera(setting: CameraSetting, enabled: Boolean) =
        persist { it[booleanPreferencesKey(setting.key)] = enabled }
    /**
     * The flip reads the stored value inside the edit transaction, so it is based on what is
     * persisted, not on the UI state. A missing value counts as false, so the first toggle stores
     * true.
     */
    fun toggleAutoCapture() = persist {
        val key = booleanPreferencesKey(CameraSetting.AutoCapture.key)
        it[key] = !(it[key] ?: false)
    }

    fun setHistoryEnabled(enabled: Boolean) = persist { it[historyKey] = enabled }
    fun setDefaultTemplate(template: PdfTemplate) = persist { it[templateKey] = template.name }
    fun setDefaultPaper(paper: PdfPaper) = persist { it[paperKey] = paper.name }
    fun setDefaultQuality(quality: PdfQuality) = persist { it[qualityKey] = quality.name }
    fun setDefaultCompression(compression: PdfCompression) = persist { it[compressionKey] = compression.name }
    fun setDefaultName(name: String) {
        // A name that pdfFileName rejects is dropped without a write. For example, if it yields
        // "scan.pdf", the stored value is "scan", which is checked again through pdfFileName on
        // read.
        val sanitizedName = pdfFileName(name) ?: return
        persist { it[nameKey] = sanitizedName.removeSuffix(".pdf") }
    }

    /**
     * Each call launches its own coroutine. Only IOException is caught; other exceptions go to
     * viewModelScope, and pending writes are cancelled when the view model is cleared.
     */
    private fun persist(update: (MutablePreferences) -> Unit) {
        viewModelScope.launch {
            try {
                store.edit { update(it) }
                writeError.value = false
            } catch (cause: IOException) {
                writeError.value = true
            }
        }
    }

    /**
     * Builds the same key that setCamera writes, from the setting's key string.
     */
    private fun Preferences.cameraSetting(
        setting: CameraSetting,
        default: Boolean,
    ): Boolean = this[booleanPreferencesKey(setting.key)] ?: default

    // Resolves a stored enum name, falling back to the default for missing or unknown values.
    private inline fun <reified T : Enum<T>> String?.enumOr(default: T): T =
        enumValues<T>().firstOrNull { it.name == this } ?: default

}
