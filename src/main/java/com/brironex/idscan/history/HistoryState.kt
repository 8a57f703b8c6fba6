/*
 * Immutable state holding history entries, a busy flag, an optional string-resource message and
 * the last saved PDF.
 */
package com.brironex.idscan.history

import androidx.annotation.StringRes
import com.brironex.idscan.pdf.PdfResult

data class HistoryState(
    val entries: List<HistoryEntry> = emptyList(),
    val busy: Boolean = false,
    @param:StringRes val message: Int? = null,
    val lastSaved: PdfResult? = null,
)
