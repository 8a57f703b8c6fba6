/*
 * Holds the PDF export settings with their defaults, and packs them into nine integers for storage
 * while the file name is kept apart. encode writes the enum ordinals, distances and print flag in
 * a fixed order that decode reads back by index. decode falls back to the defaults for a missing
 * or wrong-length array and for unknown ordinals, and clamps the distances. withTemplate resets
 * orientation and gap to the new template's defaults.
 */
package com.brironex.idscan.pdf

import kotlin.ranges.coerceIn

data class PdfOptions(
    val template: PdfTemplate = PdfTemplate.Classic,
    val paper: PdfPaper = PdfPaper.A4,
    val orientation: PdfOrientation = PdfOrientation.Portrait,
    val marginMm: Int = 12,
    val gapMm: Int = 14,
    val documentSize: PdfDocumentSize = PdfDocumentSize.Id1,
    val printAt100: Boolean = true,
    val quality: PdfQuality = PdfQuality.Balanced,
    val compression: PdfCompression = PdfCompression.Standard,
    val fileName: String = "Brironex-IDScan",
) {
    /**
     * Print scaling is disabled only for ActualSize with printAt100 set.
     */
    val disablePrintScaling: Boolean get() = template == PdfTemplate.ActualSize && printAt100

    fun withTemplate(value: PdfTemplate): PdfOptions {
        // Reselecting the same template keeps the orientation and gap the user chose.
        if (value == template) return this
        return copy(template = value, orientation = value.defaultOrientation, gapMm = value.defaultGapMm)
    }

    /**
     * The order must match decode's indexes 0 to 8; reordering entries or enum constants would
     * misread stored arrays.
     */
    fun encode(): IntArray = intArrayOf(
        template.ordinal,
        paper.ordinal,
        orientation.ordinal,
        marginMm,
        gapMm,
        documentSize.ordinal,
        if (printAt100) 1 else 0,
        quality.ordinal,
        compression.ordinal,
    )

    companion object {
        const val MaxDistanceMm = 35

        // Any value other than 1 at index 6 reads as false, and a stored margin of 50 becomes 35.
        fun decode(values: IntArray?, fileName: String?): PdfOptions {
            val defaults = PdfOptions()
            if (values == null || values.size != 9) return defaults
            return PdfOptions(
                template = PdfTemplate.entries.getOrNull(values[0]) ?: defaults.template,
                paper = PdfPaper.entries.getOrNull(values[1]) ?: defaults.paper,
                orientation = PdfOrientation.entries.getOrNull(values[2]) ?: defaults.orientation,
                marginMm = values[3].coerceIn(0, MaxDistanceMm),
                gapMm = values[4].coerceIn(0, MaxDistanceMm),
                documentSize = PdfDocumentSize.entries.getOrNull(values[5]) ?: defaults.documentSize,
                printAt100 = values[6] == 1,
                quality = PdfQuality.entries.getOrNull(values[7]) ?: defaults.quality,
                compression = PdfCompression.entries.getOrNull(values[8]) ?: defaults.compression,
                fileName = fileName ?: defaults.fileName,
            )
        }
    }
}
