/*
 * Ways to deliver a PDF; exposesUri is true for Share and Open only.
 */
package com.brironex.idscan.pdf

enum class PdfAction {
    Save,
    Share,
    Open,
    Print;

    val exposesUri: Boolean get() = this == Share || this == Open
}
