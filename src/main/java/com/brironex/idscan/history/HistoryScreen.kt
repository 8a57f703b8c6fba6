/*
 * Shows the saved history as a searchable, sortable list, or, when one entry is selected, as a
 * detail view with a PDF preview and a share button. HistoryScreen reads state from
 * HistoryViewModel and from a PdfExportViewModel. It keeps the ids of the selected, renamed and
 * deleted entries in saveable state, and those ids decide what is drawn. Each id is looked up
 * again in the current entries on every composition, so an entry that leaves the state also closes
 * its view or dialog. Sharing goes through shareEntry, and HandlePdfExports is given the activity,
 * the export model and its state.
 */
package com.brironex.idscan.history

import android.text.format.Formatter
import androidx.activity.compose.BackHandler
import androidx.activity.compose.LocalActivity
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.widthIn
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.lazy.LazyColumn
import androidx.compose.foundation.lazy.items
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedCard
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.key
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalConfiguration
import androidx.compose.ui.platform.LocalContext
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.core.os.ConfigurationCompat
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import androidx.lifecycle.viewmodel.compose.viewModel
import com.brironex.idscan.R
import com.brironex.idscan.pdf.HandlePdfExports
import com.brironex.idscan.pdf.PdfAction
import com.brironex.idscan.pdf.PdfExportViewModel
import com.brironex.idscan.pdf.PdfOptions
import com.brironex.idscan.pdf.PdfPager
import com.brironex.idscan.pdf.label
import com.brironex.idscan.pdf.pdfFileName
import com.brironex.idscan.storage.ProtectSensitiveScreen
import com.brironex.idscan.ui.BrironexDialog
import com.brironex.idscan.ui.ScreenColumn
import com.brironex.idscan.ui.SectionHeader
import com.brironex.idscan.ui.WorkIndicator
import java.text.DateFormat
import java.util.Date
import java.util.Locale

/**
 * The enabled flag only adds a notice that links to settings. Existing entries are still listed
 * and searchable when it is false.
 */
@Composable
fun HistoryScreen(enabled: Boolean, model: HistoryViewModel, onSettings: () -> Unit, onBack: () -> Unit) {
    val state by model.state.collectAsStateWithLifecycle()
    val pdfModel: PdfExportViewModel = viewModel()
    val pdf by pdfModel.state.collectAsStateWithLifecycle()
    HandlePdfExports(LocalActivity.current, pdfModel, pdf)
    ProtectSensitiveScreen()
    var query by rememberSaveable { mutableStateOf("") }
    var byName by rememberSaveable { mutableStateOf(false) }
    // Ids are stored instead of entries so the choices can be saved and restored. An id with no
    // matching entry simply shows nothing.
    val selectedId = rememberSaveable { mutableStateOf<String?>(null) }
    val renameId = rememberSaveable { mutableStateOf<String?>(null) }
    val deleteId = rememberSaveable { mutableStateOf<String?>(null) }
    // Uses the first configured locale, falling back to the JVM default. The same locale drives
    // filtering and date formatting.
    val locale = ConfigurationCompat.getLocales(LocalConfiguration.current)[0] ?: Locale.getDefault()
    // Keyed on all four inputs, so filterHistory runs again only when the entries, query, sort
    // mode or locale change.
    val entries = remember(state.entries, query, byName, locale) { filterHistory(state.entries, query, byName, locale) }
    // The lookup uses the full entry list, not the filtered one, so an open detail view stays open
    // even if the query would hide it.
    val selected = state.entries.firstOrNull { it.id == selectedId.value }
    // Combines both models so that leaving the detail view, sharing and confirming a delete are
    // all blocked while either is working.
    val busy = state.busy || pdf.busy
    if (selected != null) {
        // Registered only while the detail view is shown. Back presses are ignored while busy,
        // which keeps the view open during an export.
        BackHandler { if (!busy) selectedId.value = null }
        ScreenColumn {
            SectionHeader(R.string.pdf_preview) { if (!busy) selectedId.value = null }
            Text(selected.result.fileName, style = MaterialTheme.typography.titleMedium)
            HistoryMetadata(selected, locale)
            // Keying on the id gives the pager fresh state when a different entry is shown,
            // instead of reusing the previous entry's page position.
            key(selected.id) { PdfPager(selected.result) }
            Button({ shareEntry(pdfModel, selected) }, Modifier.testTag("history_detail_share"), enabled = !busy) {
                Text(
                    text = stringResource(
                        id = R.string.pdf_share
                    )
                )
            }
            pdf.message?.let { Text(stringResource(it), color = MaterialTheme.colorScheme.error) }
        }
        // Returning here skips the list and both dialogs, so rename and delete cannot appear over
        // the detail view.
        return
    }
    Column(Modifier.fillMaxSize(), horizontalAlignment = Alignment.CenterHorizontally) {
        LazyColumn(
            Modifier.widthIn(max = 600.dp).fillMaxSize(),
            contentPadding = PaddingValues(horizontal = 20.dp, vertical = 16.dp),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            item { SectionHeader(R.string.recent, onBack) }
            if (!enabled) item {
                Text(stringResource(R.string.history_disabled))
                TextButton(onSettings, Modifier.testTag("history_settings")) {
                    Text(
                        text = stringResource(
                            id = R.string.settings
                        )
                    )
                }
            }
            item {
                // Input is cut to 160 characters before it is stored, which bounds the work done
                // by filtering.
                OutlinedTextField(query, { query = it.take(160) }, Modifier.fillMaxWidth().testTag("history_search"), label = {
                    Text(
                        text = stringResource(
                            id = R.string.history_search
                        )
                    )
                }, singleLine = true)
                FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    // The two chips act as a pair: date order is active exactly when byName is
                    // false.
                    FilterChip(!byName, { byName = false }, {
                        Text(
                            text = stringResource(
                                id = R.string.history_sort_date
                            )
                        )
                    })
                    FilterChip(byName, { byName = true }, {
                        Text(
                            text = stringResource(
                                id = R.string.history_sort_name
                            )
                        )
                    }, Modifier.testTag("history_sort_name"))
                }
            }
            // The spinner appears only while loading with nothing to show. Once entries exist,
            // they are listed even during later work.
            if (state.busy && entries.isEmpty()) item {
                WorkIndicator()
            }
            // The text depends on the query: a blank query means there is no history at all, and a
            // non-blank one means nothing matched. The polite live region announces the change to
            // screen readers.
            if (!state.busy && entries.isEmpty()) item { Text(stringResource(if (query.isBlank()) R.string.history_empty else R.string.history_no_results), Modifier.testTag("history_empty").semantics { liveRegion = LiveRegionMode.Polite }, style = MaterialTheme.typography.bodyMedium) }
            (pdf.message ?: state.message)?.let { message -> item { Text(stringResource(message), style = MaterialTheme.typography.bodyMedium) } }
            // Items are keyed by id, so each row's state stays with its entry when sorting or
            // filtering reorders the list.
            items(entries, key = { it.id }) { entry ->
                OutlinedCard(Modifier.fillMaxWidth().testTag("history_item")) {
                    HistoryEntryContent(entry, locale, busy, pdfModel, selectedId, renameId, deleteId)
                }
            }
        }
    }
    // The rename dialog shows while renameId matches an entry. Confirming calls rename and then
    // clears the id, which closes the dialog.
    state.entries.firstOrNull { it.id == renameId.value }?.let { entry ->
        RenameDialog(entry, { renameId.value = null }, { name -> model.rename(entry.id, name); renameId.value = null })
    }
    // The delete confirm button is disabled while busy. Both dismissing and confirming clear
    // deleteId.
    state.entries.firstOrNull { it.id == deleteId.value }?.let { entry ->
        BrironexDialog(stringResource(R.string.history_delete_title), stringResource(R.string.history_delete), { deleteId.value = null }, { model.delete(entry.id); deleteId.value = null }, stringResource(R.string.cancel), destructive = true, confirmEnabled = !busy, confirmTag = "history_confirm_delete", icon = R.drawable.ic_recent) {
            Text(stringResource(R.string.history_delete_desc, entry.result.fileName))
        }
    }
}

/**
 * Passes the template saved with the entry into the options, so the shared PDF uses the same
 * template as the stored one.
 */
internal fun shareEntry(model: PdfExportViewModel, entry: HistoryEntry) =
    model.prepare(PdfAction.Share, entry.result, PdfOptions().withTemplate(entry.template))

@Composable
internal fun HistoryMetadata(entry: HistoryEntry, locale: Locale) {
    // The formatted string is cached per timestamp and locale, using a medium date with a short
    // time.
    val date = remember(entry.createdAt, locale) {
        DateFormat.getDateTimeInstance(DateFormat.MEDIUM, DateFormat.SHORT, locale).format(Date(entry.createdAt))
    }
    val size = Formatter.formatShortFileSize(LocalContext.current, entry.bytes)
    // The page count is passed twice: once to choose the plural form and once as the format
    // argument.
    val pages = pluralStringResource(R.plurals.pdf_pages, entry.result.pages, entry.result.pages)
    Text(date, style = MaterialTheme.typography.bodySmall)
    Text(stringResource(R.string.history_metadata, pages, size, stringResource(entry.template.label())), style = MaterialTheme.typography.bodySmall)
}

@Composable
private fun RenameDialog(entry: HistoryEntry, onDismiss: () -> Unit, onRename: (String) -> Unit) {
    // Keyed on the entry id, so opening rename for another entry starts from that entry's name.
    // The suffix is removed for editing, for example "scan.pdf" becomes "scan".
    var name by rememberSaveable(entry.id) { mutableStateOf(entry.result.fileName.removeSuffix(".pdf")) }
    // The name is valid when pdfFileName accepts it, meaning it returns non-null. An invalid name
    // disables confirm and shows the error text.
    val valid = pdfFileName(name) != null
    BrironexDialog(stringResource(R.string.history_rename), stringResource(R.string.history_rename), onDismiss, { onRename(name) }, stringResource(R.string.cancel), confirmEnabled = valid, confirmTag = "history_confirm_rename", icon = R.drawable.ic_pdf) {
        // Input is cut to 100 characters. Validation then runs on the cut value at the next
        // composition.
        OutlinedTextField(name, { name = it.take(100) }, Modifier.fillMaxWidth().testTag("history_rename_name"), label = {
            Text(
                text = stringResource(
                    id = R.string.pdf_filename
                ),
            )
        }, isError = !valid, supportingText = if (!valid) ({
            Text(
                text = stringResource(
                    id = R.string.pdf_invalid_name
                )
            )
        }) else null, singleLine = true)
    }
}
