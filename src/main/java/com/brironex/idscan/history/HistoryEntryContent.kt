/*
 * Renders the body of one history card: the entry's file name as a heading, its metadata, and a
 * wrapping row of four actions. Open, Rename and Delete only record the entry's id in state
 * holders owned by the caller, which decides what follows. Every button is disabled while busy is
 * true.
 */
package com.brironex.idscan.history

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.brironex.idscan.R
import com.brironex.idscan.pdf.PdfExportViewModel
import java.util.Locale

/**
 * Action buttons only write entry.id into the matching state holder, except Share, which calls
 * shareEntry directly.
 */
@Composable
internal fun ColumnScope.HistoryEntryContent(
    entry: HistoryEntry,
    locale: Locale,
    busy: Boolean,
    exporter: PdfExportViewModel,
    openId: MutableState<String?>,
    renameId: MutableState<String?>,
    deleteId: MutableState<String?>,
) {
    Column(Modifier.padding(14.dp)) {
        // Marked as a heading so screen readers can jump between entries by title.
        Text(
            entry.result.fileName,
            style = MaterialTheme.typography.titleMedium,
            modifier = Modifier.semantics { heading() },
        )
        HistoryMetadata(entry, locale)
        // FlowRow wraps the buttons onto further lines when the card is too narrow, with 8dp
        // between them.
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            // The caller shares one openId across entries, so it holds a single id and the latest
            // click replaces any earlier one.
            TextButton({ openId.value = entry.id }, Modifier.testTag("history_open"), enabled = !busy) {
                Text(
                    text = stringResource(
                        id = R.string.history_open
                    )
                )
            }
            // Share is the only action that runs from here, going straight to the exporter.
            TextButton({ shareEntry(exporter, entry) }, Modifier.testTag("history_share"), enabled = !busy) {
                Text(
                    text = stringResource(
                        id = R.string.pdf_share
                    )
                )
            }
            TextButton({ renameId.value = entry.id }, Modifier.testTag("history_rename"), enabled = !busy) {
                Text(
                    text = stringResource(
                        id = R.string.history_rename
                    )
                )
            }
            // Deletion happens wherever deleteId is observed, because this click only stores the
            // id.
            TextButton({ deleteId.value = entry.id }, Modifier.testTag("history_delete"), enabled = !busy) {
                Text(
                    text = stringResource(
                        id = R.string.history_delete
                    )
                )
            }
        }
    }
}
