package com.brironex.idscan.history

import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.lazy.LazyItemScope
import androidx.compose.material3.OutlinedCard
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.testTag
import com.brironex.idscan.pdf.PdfExportViewModel
import java.util.Locale

/**
 * Builds the item lambda for a lazy list whose item count is items.size. An index outside that
 * range throws. Each card carries the "history_item" test tag.
 */
internal fun historyItemContent(
    items: List<HistoryEntry>,
    locale: Locale,
    busy: Boolean,
    openId: MutableState<String?>,
    exporter: PdfExportViewModel,
    renameId: MutableState<String?>,
    deleteId: MutableState<String?>,
): @Composable LazyItemScope.(Int) -> Unit = { index ->
    val entry = items[index]
    OutlinedCard(Modifier.fillMaxWidth().testTag("history_item")) {
        HistoryEntryContent(entry, locale, busy, openId, exporter, renameId, deleteId)
    }
}
