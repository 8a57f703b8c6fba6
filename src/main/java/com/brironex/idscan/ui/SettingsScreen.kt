/*
 * Shows the app settings as two levels: with no section chosen it lists one category card per
 * SettingsSection, and with one chosen it shows that section's controls in a single group. Every
 * control reads its current value from the passed AppPreferences and writes changes through
 * SettingsViewModel, or through HistoryViewModel for clearing history. Dialogs are driven by a
 * separate saveable state and drawn after the screen column, so the sections only set which dialog
 * is open and the block at the end decides what it shows and does. The private composables below
 * supply the shared rows, cards and dialogs.
 */
package com.brironex.idscan.ui

import androidx.activity.compose.BackHandler
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.selection.selectable
import androidx.compose.foundation.selection.selectableGroup
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.RadioButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Switch
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brironex.idscan.R
import com.brironex.idscan.history.HistoryViewModel
import com.brironex.idscan.pdf.PdfChoices
import com.brironex.idscan.pdf.PdfCompression
import com.brironex.idscan.pdf.PdfPaper
import com.brironex.idscan.pdf.PdfQuality
import com.brironex.idscan.pdf.PdfTemplate
import com.brironex.idscan.pdf.label
import com.brironex.idscan.pdf.pdfFileName
import com.brironex.idscan.settings.AppPreferences
import com.brironex.idscan.settings.AppTheme
import com.brironex.idscan.settings.CameraSetting
import com.brironex.idscan.settings.SettingsViewModel

@Composable
fun SettingsScreen(
    preferences: AppPreferences,
    language: String,
    settings: SettingsViewModel,
    history: HistoryViewModel,
    setLanguage: (String) -> Unit,
    onBack: () -> Unit,
) {
    // Collected with the lifecycle so updates stop while the screen is not at least started; its
    // busy flag gates every history control in the Privacy section.
    val historyState by history.state.collectAsStateWithLifecycle()
    // rememberSaveable keeps the open dialog, and the chosen section below, across configuration
    // changes such as rotation, so a half-finished confirmation is not lost.
    var dialog by rememberSaveable { mutableStateOf<SettingsDialog?>(null) }
    var section by rememberSaveable { mutableStateOf<SettingsSection?>(null) }
    // Only intercepts system back while a section is open, returning to the category list; at the
    // top level back is left to other handlers and onBack is not called from here.
    BackHandler(enabled = section != null) { section = null }
    // Keying on section discards any remembered state inside the column when the user moves
    // between the list and a section, so each view starts fresh instead of reusing the previous
    // one's slots.
    key(section) {
        ScreenColumn {
            // The header shows the section's title or the generic settings title, and its back
            // action mirrors the BackHandler: leave the screen from the list, otherwise close the
            // section.
            SectionHeader(section?.title ?: R.string.settings) { if (section == null) onBack() else section = null }
            // Shown above every view, list or section, whenever preferences report a storage
            // failure.
            if (preferences.storageError) Text(stringResource(R.string.prefs_error), color = MaterialTheme.colorScheme.error)
            when (section) {
                null -> {
                    Text(
                        stringResource(R.string.settings_intro),
                        color = MaterialTheme.colorScheme.onSurfaceVariant,
                        style = MaterialTheme.typography.bodyMedium,
                    )
                    // One card per enum entry in declaration order, so adding a SettingsSection
                    // value adds a card here but also needs a matching branch in this when.
                    SettingsSection.entries.forEach { entry ->
                        SettingsCategory(entry) { section = entry }
                    }
                }

                SettingsSection.Camera -> SettingsGroup {
                    val camera = preferences.camera
                    // Each camera switch writes one CameraSetting key with the new boolean; only
                    // auto capture and flash carry a description line.
                    SettingSwitch(
                        R.string.auto_capture,
                        camera.autoCapture,
                        "auto_capture",
                        R.string.auto_capture_desc,
                        true,
                    ) {
                        settings.setCamera(
                            CameraSetting.AutoCapture,
                            it,
                        )
                    }
                    SettingSwitch(R.string.settings_flash, camera.flash, "settings_flash", R.string.settings_flash_desc) {
                        settings.setCamera(
                            CameraSetting.Flash,
                            it,
                        )
                    }
                    SettingSwitch(R.string.settings_guides, camera.guides, "settings_guides") {
                        settings.setCamera(
                            CameraSetting.Guides,
                            it,
                        )
                    }
                    SettingSwitch(
                        R.string.settings_warnings,
                        camera.qualityWarnings,
                        "settings_warnings",
                    ) { settings.setCamera(CameraSetting.QualityWarnings, it) }
                    SettingSwitch(
                        R.string.settings_correction,
                        camera.autoCorrect,
                        "settings_correction",
                    ) { settings.setCamera(CameraSetting.AutoCorrect, it) }
                }

                // Each picker offers every entry of its enum, marks the stored default and
                // persists a new choice immediately through the view model.
                SettingsSection.Pdf -> SettingsGroup {
                    val defaults = preferences.pdfDefaults
                    PdfChoices(
                        R.string.pdf_template,
                        PdfTemplate.entries,
                        defaults.template,
                        true,
                        { it.label() },
                        "settings_template",
                    ) {
                        settings.setDefaultTemplate(it)
                    }
                    PdfChoices(R.string.pdf_paper, PdfPaper.entries, defaults.paper, true, { it.label() }, "settings_paper") {
                        settings.setDefaultPaper(it)
                    }
                    PdfChoices(
                        R.string.pdf_quality,
                        PdfQuality.entries,
                        defaults.quality,
                        true,
                        {
                            it.label()
                        },
                        "settings_quality",
                    ) { settings.setDefaultQuality(it) }
                    PdfChoices(
                        R.string.pdf_compression,
                        PdfCompression.entries,
                        defaults.compression,
                        true,
                        { it.label() },
                        "settings_compression",
                    ) { settings.setDefaultCompression(it) }
                    // The button text embeds the current default name as a format argument;
                    // editing happens in the Name dialog, not inline.
                    TextButton(onClick = { dialog = SettingsDialog.Name }, Modifier.testTag("settings_pdf_name")) {
                        Text(stringResource(R.string.settings_default_name, defaults.fileName))
                    }
                }

                SettingsSection.Privacy -> SettingsGroup {
                    // Disabled while history is busy, like both clear buttons below, so the
                    // history setting cannot change and no clear can start while a history
                    // operation is still running.
                    SettingSwitch(
                        R.string.settings_history,
                        preferences.historyEnabled,
                        "settings_history",
                        R.string.settings_history_desc,
                        historyState.busy.not(),
                    ) { settings.setHistoryEnabled(it) }
                    TextButton(
                        onClick = { dialog = SettingsDialog.ClearHistory },
                        Modifier.testTag("settings_clear_history"),
                        enabled = !historyState.busy,
                    ) { Text(stringResource(R.string.history_clear)) }
                    TextButton(
                        onClick = { dialog = SettingsDialog.ClearTemporary },
                        Modifier.testTag("settings_clear_temporary"),
                        enabled = !historyState.busy,
                    ) { Text(stringResource(R.string.temporary_clear)) }
                    // Not gated on busy because the Data dialog only shows text and changes
                    // nothing.
                    TextButton(onClick = { dialog = SettingsDialog.Data }) { Text(stringResource(R.string.settings_data)) }
                    // The message is a string resource id from the history state, shown here after
                    // an operation such as a clear reports its result.
                    historyState.message?.let { Text(stringResource(it), style = MaterialTheme.typography.bodySmall) }
                }

                SettingsSection.Appearance -> SettingsGroup {
                    Text(stringResource(R.string.theme), style = MaterialTheme.typography.titleSmall)
                    // selectableGroup lets accessibility services treat the three theme rows as
                    // one radio group.
                    Column(Modifier.selectableGroup()) {
                        PreferenceChoice(
                            R.string.system,
                            preferences.theme == AppTheme.System,
                            "theme_system",
                        ) { settings.setTheme(AppTheme.System) }
                        PreferenceChoice(R.string.light, preferences.theme == AppTheme.Light, "theme_light") {
                            settings.setTheme(AppTheme.Light)
                        }
                        PreferenceChoice(R.string.dark, preferences.theme == AppTheme.Dark, "theme_dark") {
                            settings.setTheme(AppTheme.Dark)
                        }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    Text(stringResource(R.string.language), style = MaterialTheme.typography.titleSmall)
                    // Reduces a language tag list to its first primary language, for example
                    // "es-MX,en" becomes "es-MX" and then "es", so regional variants still mark
                    // the Spanish row.
                    val normalizedLanguage = language.substringBefore(',').substringBefore('-')
                    Column(Modifier.selectableGroup()) {
                        // The system row is selected only when the language value is empty, which
                        // is also what it writes back.
                        PreferenceChoice(R.string.system, language.isEmpty(), "language_system") { setLanguage("") }
                        PreferenceChoice(R.string.spanish, normalizedLanguage == "es", "language_es") { setLanguage("es") }
                        PreferenceChoice(R.string.english, normalizedLanguage == "en", "language_en") { setLanguage("en") }
                    }
                    HorizontalDivider(Modifier.padding(vertical = 8.dp))
                    SettingSwitch(
                        R.string.motion,
                        preferences.reducedMotion,
                        "reduce_motion",
                        R.string.motion_desc,
                    ) { settings.setReducedMotion(it) }
                }

                SettingsSection.App -> SettingsGroup {
                    Text(stringResource(R.string.version), style = MaterialTheme.typography.bodySmall)
                    // Each of these buttons only opens an informational dialog; none changes
                    // preferences.
                    TextButton(onClick = { dialog = SettingsDialog.About }) { Text(stringResource(R.string.about)) }
                    TextButton(onClick = { dialog = SettingsDialog.Help }) { Text(stringResource(R.string.settings_help)) }
                    TextButton(onClick = { dialog = SettingsDialog.Legal }) { Text(stringResource(R.string.settings_legal)) }
                }
            }
        }
    }
    // Drawn outside the keyed column, so an open dialog survives a change of section; every
    // dismiss path sets dialog back to null to close it.
    when (dialog) {
        null -> Unit
        // Starts from the stored default name; saving persists the new name and then closes the
        // dialog.
        SettingsDialog.Name -> DefaultNameDialog(
            preferences.pdfDefaults.fileName,
            { dialog = null },
        ) { settings.setDefaultName(it); dialog = null }

        SettingsDialog.ClearHistory -> SettingsNotice(
            R.string.history_clear,
            R.string.history_clear_desc,
            { dialog = null },
            destructive = true,
        ) {
            // The clear runs through the history view model and the dialog closes at once;
            // progress and outcome show up later through historyState busy and message.
            history.clear(); dialog = null
        }

        SettingsDialog.ClearTemporary -> SettingsNotice(
            R.string.temporary_clear,
            R.string.temporary_clear_desc,
            { dialog = null },
            destructive = true,
        ) {
            history.clearTemporaries(); dialog = null
        }

        // These notices pass no onConfirm, so it defaults to onDismiss and the confirm button
        // simply closes them.
        SettingsDialog.Data -> SettingsNotice(R.string.settings_data, R.string.settings_data_desc, { dialog = null })
        SettingsDialog.About -> SettingsNotice(R.string.about, R.string.settings_about_desc, { dialog = null })
        SettingsDialog.Help -> SettingsNotice(R.string.settings_help, R.string.settings_help_desc, { dialog = null })
        SettingsDialog.Legal -> SettingsNotice(R.string.settings_legal, R.string.settings_legal_desc, { dialog = null })
    }
}

/**
 * The whole card is one clickable Surface that opens the section; its test tag uses the enum name,
 * for example "settings_section_Camera".
 */
@Composable
private fun SettingsCategory(section: SettingsSection, onOpen: () -> Unit) {
    Surface(
        onOpen,
        Modifier.fillMaxWidth().testTag("settings_section_" + section.name),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Row(
            Modifier.padding(horizontal = 14.dp, vertical = 12.dp).heightIn(min = 50.dp),
            Arrangement.spacedBy(12.dp),
            Alignment.CenterVertically,
        ) {
            // The tinted square gives each section icon a fixed 44 dp container so titles line up
            // across cards.
            Surface(
                shape = RoundedCornerShape(14.dp),
                color = MaterialTheme.colorScheme.primaryContainer,
                contentColor = MaterialTheme.colorScheme.onPrimaryContainer,
            ) {
                Box(Modifier.size(44.dp), Alignment.Center) { BrironexIcon(section.icon) }
            }
            // The weight pushes the trailing arrow to the card's end whatever the title and
            // summary lengths.
            Column(
                Modifier.weight(1f),
                verticalArrangement = Arrangement.spacedBy(3.dp),
            ) {
                Text(stringResource(section.title), style = MaterialTheme.typography.titleMedium)
                Text(
                    stringResource(section.summary),
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    style = MaterialTheme.typography.bodySmall,
                )
            }
            BrironexIcon(R.drawable.ic_arrow)
        }
    }
}

/**
 * Wraps a section's controls in one rounded surface with uniform padding and 4 dp spacing between
 * rows.
 */
@Composable
private fun SettingsGroup(content: @Composable () -> Unit) {
    Surface(Modifier.fillMaxWidth(), shape = RoundedCornerShape(22.dp)) {
        Column(
            Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(4.dp),
        ) { content() }
    }
}

/**
 * The whole row is the toggle target: toggleable passes the inverted value to onChange, and the
 * Switch gets a null callback so it only draws state and cannot fire a second toggle or take its
 * own focus. When enabled is false, both the row and the switch are inactive.
 */
@Composable
private fun SettingSwitch(
    label: Int,
    value: Boolean,
    tag: String,
    description: Int? = null,
    enabled: Boolean = true,
    onChange: (Boolean) -> Unit,
) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 52.dp).testTag(tag).toggleable(
            value = value,
            enabled = enabled,
            role = Role.Switch,
            onValueChange = onChange,
        ),
        Arrangement.spacedBy(12.dp),
        Alignment.CenterVertically,
    ) {
        Column(
            Modifier.weight(1f),
        ) {
            Text(stringResource(label), style = MaterialTheme.typography.titleSmall)
            if (description != null) {
                // Rows without a description collapse to the label alone, keeping at least the 52
                // dp minimum height.
                Text(stringResource(description), style = MaterialTheme.typography.bodySmall)
            }
        }
        Switch(value, null, enabled = enabled)
    }
}

/**
 * A radio row where the whole row is selectable and the RadioButton has no click handler of its
 * own; clicking an already selected row still calls onClick, so the setter may be called with the
 * value already stored.
 */
@Composable
private fun PreferenceChoice(label: Int, selected: Boolean, tag: String, onClick: () -> Unit) {
    Row(
        Modifier.fillMaxWidth().heightIn(min = 48.dp).testTag(tag).selectable(
            selected = selected,
            role = Role.RadioButton,
            onClick = onClick,
        ),
        Arrangement.spacedBy(12.dp),
        Alignment.CenterVertically,
    ) {
        RadioButton(selected, null)
        Text(stringResource(label), style = MaterialTheme.typography.bodyMedium)
    }
}

/**
 * Edits a local copy seeded once from current; rememberSaveable keeps typed text across
 * configuration changes, and nothing is stored until confirm.
 */
@Composable
private fun DefaultNameDialog(current: String, onDismiss: () -> Unit, onSave: (String) -> Unit) {
    var value by rememberSaveable { mutableStateOf(current) }
    // Rechecked on every recomposition; pdfFileName returning null marks the name invalid, which
    // disables confirm and shows the error text.
    val valid = pdfFileName(value) != null
    BrironexDialog(
        stringResource(R.string.pdf_filename),
        stringResource(R.string.settings_apply),
        onDismiss,
        { onSave(value) },
        cancelLabel = stringResource(R.string.cancel),
        confirmEnabled = valid,
        confirmTag = "settings_name_confirm",
        icon = R.drawable.ic_pdf,
    ) {
        OutlinedTextField(
            value,
            {
                // Input is capped at 100 characters, so pasting 120 characters keeps only the
                // first 100.
                value = it.take(100)
            },
            Modifier.fillMaxWidth().testTag("settings_name_input"),
            label = { Text(stringResource(R.string.pdf_filename)) },
            supportingText = if (valid) null else ({ Text(stringResource(R.string.pdf_invalid_name)) }),
            isError = !valid,
            singleLine = true,
        )
    }
}

/**
 * A one-body-text dialog with two modes: destructive shows a delete label and a cancel label,
 * otherwise it shows the apply label and passes no cancel label. When no onConfirm is given it
 * defaults to onDismiss.
 */
@Composable
private fun SettingsNotice(
    title: Int,
    body: Int,
    onDismiss: () -> Unit,
    destructive: Boolean = false,
    onConfirm: () -> Unit = onDismiss,
) {
    BrironexDialog(
        stringResource(title),
        stringResource(if (destructive) R.string.history_delete else R.string.settings_apply),
        onDismiss,
        onConfirm,
        cancelLabel = if (destructive) stringResource(R.string.cancel) else null,
        destructive = destructive,
        confirmTag = "settings_confirm",
        icon = R.drawable.ic_shield,
    ) { Text(stringResource(body), style = MaterialTheme.typography.bodyMedium) }
}
