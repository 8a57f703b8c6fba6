/*
 * Immutable PDF export state: options, busy flag, produced result and an optional error string
 * resource.
 */
package com.brironex.idscan.pdf

import androidx.annotation.StringRes

data class PdfSession(
    val options: PdfOptions = PdfOptions(),
    val busy: Boolean = false,
    val result: PdfResult? = null,
    @param:StringRes val error: Int? = null
) {
    fun renamed(input: String): PdfSession {
        if (busy || input == options.fileName) return this
        val sanitized = pdfFileName(input)
        // Options keep the raw input; the result gets the sanitized name, or keeps its own when
        // pdfFileName returns null.
        return copy(
            options = options.copy(fileName = input),
            result = sanitized?.let { result?.let { current -> if (current.fileName == it) current else current.copy(fileName = it) } } ?: result
        )
    }
}
