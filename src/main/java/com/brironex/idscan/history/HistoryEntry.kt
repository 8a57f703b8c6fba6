/*
 * Groups a PDF result with its id, template, creation timestamp and bytes count as one immutable
 * history record.
 */
package com.brironex.idscan.history

import com.brironex.idscan.pdf.PdfResult
import com.brironex.idscan.pdf.PdfTemplate

data class HistoryEntry(
    val id: String,
    val result: PdfResult,
    val createdAt: Long,
    val template: PdfTemplate,
    val bytes: Long,
)
