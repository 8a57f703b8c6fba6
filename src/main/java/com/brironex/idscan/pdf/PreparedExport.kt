/*
 * Bundles an action, its copied PDF snapshot, page count and options.
 */
package com.brironex.idscan.pdf

data class PreparedExport(
    val action: PdfAction,
    val snapshot: PdfSnapshot,
    val pages: Int,
    val options: PdfOptions
)
