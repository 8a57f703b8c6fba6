package com.brironex.idscan.pdf

import android.app.Activity
import android.content.Intent
import androidx.activity.compose.LocalActivity
import androidx.activity.compose.rememberLauncherForActivityResult
import androidx.activity.result.contract.ActivityResultContracts
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.size
import androidx.compose.material3.Button
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import androidx.lifecycle.compose.collectAsStateWithLifecycle
import com.brironex.idscan.R
import com.brironex.idscan.history.HistoryViewModel
import com.brironex.idscan.ui.ActionWorkspace
import com.brironex.idscan.ui.BrironexDialog
import com.brironex.idscan.ui.WorkIndicator

@Composable
fun PdfPreview(
    session: PdfSession,
    exporter: PdfExportViewModel,
    history: HistoryViewModel,
    historyEnabled: Boolean,
    onRename: (String) -> Unit,
    onOptions: () -> Unit,
    onBack: () -> Unit,
) {
    val export by exporter.state.collectAsStateWithLifecycle()
    val kept by history.state.collectAsStateWithLifecycle()
    HandlePdfExports(LocalActivity.current, exporter, export)
    val result = session.result ?: return
    val busy = export.busy || session.busy
    var renaming by rememberSaveable { mutableStateOf(false) }
    var more by remember { mutableStateOf(false) }
    val prepare = { action: PdfAction -> exporter.prepare(action, result, session.options) }
    ActionWorkspace(
        R.string.pdf_preview,
        onBack,
        {
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                Button({ prepare(PdfAction.Share) }, Modifier.weight(1f).testTag("pdf_share"), enabled = !busy) {
                    Text(text = stringResource(id = R.string.pdf_share))
                }
                OutlinedButton({ prepare(PdfAction.Save) }, Modifier.weight(1f).testTag("pdf_save"), enabled = !busy) {
                    Text(text = stringResource(id = R.string.pdf_save))
                }
                Box {
                    OutlinedButton({ more = true }, Modifier.testTag("pdf_more"), enabled = !busy) {
                        Text(text = stringResource(id = R.string.pdf_more))
                    }
                    DropdownMenu(more, { more = false }) {
                        DropdownMenuItem(
                            text = {
                                Text(text = stringResource(id = R.string.pdf_open_external))
                            },
                            onClick = { more = false; prepare(PdfAction.Open) },
                            modifier = Modifier.testTag("pdf_open"),
                        )
                        DropdownMenuItem(
                            text = {
                                Text(text = stringResource(id = R.string.pdf_print))
                            },
                            onClick = { more = false; prepare(PdfAction.Print) },
                            modifier = Modifier.testTag("pdf_print"),
                        )
                    }
                }
            }
            Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                val optionsDescription = stringResource(R.string.pdf_options)
                TextButton(
                    onOptions,
                    Modifier.testTag("pdf_options").semantics { contentDescription = optionsDescription },
                    enabled = !busy,
                ) {
                    Text(text = stringResource(id = R.string.pdf_options_short))
                }
                TextButton({ renaming = true }, Modifier.testTag("pdf_rename"), enabled = !busy) {
                    Text(text = stringResource(id = R.string.history_rename))
                }
            }
        },
        20.dp,
    ) {
        Text(result.fileName, style = MaterialTheme.typography.titleMedium)
        Text(
            pluralStringResource(R.plurals.pdf_pages, result.pages, result.pages),
            style = MaterialTheme.typography.bodySmall,
        )
        Text(stringResource(R.string.pdf_result_info), style = MaterialTheme.typography.bodyMedium)
        PdfPager(result)
        if (export.busy) {
            Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                WorkIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                Text(stringResource(R.string.pdf_export_working))
            }
        }
        export.message?.let {
            Text(
                stringResource(it),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                color = if (export.failed) MaterialTheme.colorScheme.error else MaterialTheme.colorScheme.onSurface,
            )
        }
        if (historyEnabled) {
            // The history is the app's, so its failure message counts only after a save of this PDF.
            var saving by remember(result) { mutableStateOf(false) }
            val save: () -> Unit = {
                saving = true
                history.save(result, session.options)
            }
            // The saved result is compared by value, so a rename offers saving the renamed PDF.
            when {
                kept.lastSaved == result -> Text(stringResource(R.string.history_saved))
                saving && kept.message == R.string.history_save_failed -> Row(verticalAlignment = Alignment.CenterVertically) {
                    Text(
                        stringResource(R.string.history_save_failed),
                        Modifier.weight(1f),
                        color = MaterialTheme.colorScheme.error,
                    )
                    TextButton(save, enabled = !kept.busy) {
                        Text(text = stringResource(id = R.string.pdf_retry))
                    }
                }
                else -> OutlinedButton(
                    save,
                    Modifier.fillMaxWidth().testTag("history_save"),
                    enabled = !kept.busy && !session.busy,
                ) {
                    Text(stringResource(R.string.history_save))
                }
            }
        }
    }
    if (renaming) {
        RenameDialog(session.options.fileName, { renaming = false }) {
            onRename(it)
            renaming = false
        }
    }
}

@Composable
private fun RenameDialog(name: String, onDismiss: () -> Unit, onRename: (String) -> Unit) {
    var value by rememberSaveable { mutableStateOf(name) }
    // Confirm stays disabled until pdfFileName accepts the text, as in the form's name field.
    BrironexDialog(
        stringResource(R.string.history_rename),
        stringResource(R.string.history_rename),
        onDismiss,
        { onRename(value) },
        stringResource(R.string.cancel),
        confirmEnabled = pdfFileName(value) != null,
        confirmTag = "pdf_confirm_rename",
        icon = R.drawable.ic_pdf,
    ) {
        PdfNameField(value, "pdf_rename_name") { value = it }
    }
}

/**
 * Launches a ready export once: the create-document picker for Save, another app for Share and
 * Open, the print system for Print.
 */
@Composable
fun HandlePdfExports(activity: Activity?, model: PdfExportViewModel, state: ExportState) {
    // A cancelled picker gives null, which ends the pending save without an error.
    val saveDestination = rememberLauncherForActivityResult(
        ActivityResultContracts.CreateDocument(PdfMimeType),
        model::onSaveDestination,
    )
    val ready = state.ready
    LaunchedEffect(ready) {
        if (ready == null || !model.takeForLaunch(ready)) return@LaunchedEffect
        try {
            val host = checkNotNull(activity)
            when (ready.action) {
                PdfAction.Save -> saveDestination.launch(ready.snapshot.file.name)
                PdfAction.Share -> host.startActivity(
                    Intent.createChooser(pdfHandoff(host, ready.action, ready.snapshot), host.getString(R.string.pdf_share)),
                )
                PdfAction.Open -> host.startActivity(pdfHandoff(host, ready.action, ready.snapshot))
                PdfAction.Print -> printPdf(host, ready)
            }
            model.launched(ready)
        } catch (_: RuntimeException) {
            // ActivityNotFoundException when no app takes the hand-off or the picker, or a print
            // system that refuses the job.
            model.launchFailed(ready)
        }
    }
}
