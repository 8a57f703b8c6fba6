@file:JvmName("PdfLayoutKt")

package com.brironex.idscan.pdf

private val reservedFileName =
    Regex("(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])", RegexOption.IGNORE_CASE)

/**
 * Returns null for a name that cannot be used. The 80-character limit applies before ".pdf" is
 * appended.
 */
fun pdfFileName(input: String): String? {
    val base = input.trim().let { value ->
        if (value.endsWith(".pdf", ignoreCase = true)) {
            value.dropLast(4)
        } else {
            value
        }
    }
    if (base.isBlank() || base.length > 80 || base.endsWith('.') || base.endsWith(' ')) return null
    if (base.any { it.isISOControl() || it in "<>:\"/\\|?*" }) return null
    // Reserved device names are matched on the part before the first dot, so "con.txt" is also
    // rejected.
    if (reservedFileName.matches(base.substringBefore('.'))) return null
    return "$base.pdf"
}

/**
 * One inch is 25.4 mm and 72 points, so 12 mm gives about 34.0 points.
 */
fun mmToPoints(mm: Double): Double = mm * 72.0 / 25.4
