/*
 * Export UI state: busy flag, prepared result, message resource and failure flag.
 */
package com.brironex.idscan.pdf

import androidx.annotation.StringRes

data class ExportState(
    val busy: Boolean = false,
    val ready: PreparedExport? = null,
    @param:StringRes val message: Int? = null,
    val failed: Boolean = false
)
