/*
 * Bundles a PDF's File, a separate file-name string and its page count.
 */
package com.brironex.idscan.pdf

import java.io.File

data class PdfResult(
    val file: File,
    val fileName: String,
    val pages: Int,
)
