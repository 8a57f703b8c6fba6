/*
 * Plans where two images go on PDF pages from paper, orientation, margins, gap and template, with
 * millimetres converted to points. plan validates the input and derives the usable area inside the
 * margins. It then gives each image its own page, or lays both out as one group centered on a
 * single page. fit scales an aspect ratio to the largest size inside given bounds, fits checks
 * whether two sizes fit the usable area along one axis, and centerGroup places sizes in a run
 * separated by the gap. The file also validates output file names.
 */
package com.brironex.idscan.pdf

object PdfLayout {
    fun plan(options: PdfOptions, images: List<PdfSize>): List<PdfPagePlan> {
        // Exactly two images with finite, positive sizes are required, otherwise require throws
        // IllegalArgumentException.
        require(images.size == 2 && images.all { it.width.isFinite() && it.height.isFinite() && it.width > 0 && it.height > 0 })
        val page = options.paper.dimensions(options.orientation)
        val margin = mmToPoints(options.marginMm.toDouble())
        val gap = mmToPoints(options.gapMm.toDouble())
        val usable = PdfSize(page.width - 2 * margin, page.height - 2 * margin)
        val aspects = images.map { it.width / it.height }
        // Negative distances, or margins that leave no usable width or height, end in
        // PdfLayoutException.
        if (margin < 0 || gap < 0 || usable.width <= 0 || usable.height <= 0) throw PdfLayoutException()
        // Each image gets its own page, fitted into the usable area and centered on that page.
        if (options.template == PdfTemplate.SeparatePages) {
            return aspects.mapIndexed { index, aspect ->
                val size = fit(aspect, usable)
                PdfPagePlan(page, listOf(PdfPlacement(index, (page.width - size.width) / 2, (page.height - size.height) / 2, size)))
            }
        }

        val objects = when (options.template) {
            PdfTemplate.ActualSize -> {
                // Vertical stacking is tried first, then side by side, and the layout fails if
                // neither fits.
                val envelopes = aspects.map { options.documentSize.envelope(it) }
                val horizontal = when {
                    fits(envelopes, usable, gap, false) -> false
                    fits(envelopes, usable, gap, true) -> true
                    else -> throw PdfLayoutException()
                }
                // The envelopes are centered as a group, then each image is fitted and centered
                // inside its envelope, so it keeps its aspect ratio.
                centerGroup(page, envelopes, gap, horizontal).mapIndexed { index, placement ->
                    val actual = fit(aspects[index], placement.size)
                    placement.copy(x = placement.x + (placement.size.width - actual.width) / 2, y = placement.y + (placement.size.height - actual.height) / 2, size = actual)
                }
            }
            PdfTemplate.Classic, PdfTemplate.Compact -> {
                // The cell is 95 mm wide for Compact and 145 mm for Classic, capped at the usable
                // width, and takes half the usable height minus the gap.
                val cellWidth = if (options.template == PdfTemplate.Compact) 95.0 else 145.0
                val cell = PdfSize(minOf(usable.width, mmToPoints(cellWidth)), (usable.height - gap) / 2)
                centerGroup(page, aspects.map { fit(it, cell) }, gap, false)
            }
            PdfTemplate.Horizontal -> {
                val cell = PdfSize((usable.width - gap) / 2, usable.height)
                centerGroup(page, aspects.map { fit(it, cell) }, gap, true)
            }
            // Unreachable, because SeparatePages already returned above.
            PdfTemplate.SeparatePages -> error("Handled before laying out a group")
        }
        return listOf(PdfPagePlan(page, objects))
    }

    /**
     * Finds the largest size with the given aspect inside bounds; with aspect 1.5 and bounds
     * 300×100, the width is min(300, 150) = 150 and the height is 100.
     */
    private fun fit(aspect: Double, bounds: PdfSize): PdfSize {
        if (bounds.width <= 0 || bounds.height <= 0) throw PdfLayoutException()
        val width = minOf(bounds.width, bounds.height * aspect)
        return PdfSize(width, width / aspect)
    }

    private fun fits(sizes: List<PdfSize>, usable: PdfSize, gap: Double, horizontal: Boolean): Boolean = if (horizontal) {
        sizes[0].width + sizes[1].width + gap <= usable.width && maxOf(sizes[0].height, sizes[1].height) <= usable.height
    } else {
        sizes[0].height + sizes[1].height + gap <= usable.height && maxOf(sizes[0].width, sizes[1].width) <= usable.width
    }

    /**
     * The run length adds a single gap, which matches two sizes, and each size is centered on the
     * other axis; with page height 842, heights of 300 and 300 and gap 40, the run is 640 long and
     * the sizes start at 101 and 441.
     */
    private fun centerGroup(page: PdfSize, sizes: List<PdfSize>, gap: Double, horizontal: Boolean): List<PdfPlacement> {
        val total = sizes.sumOf { if (horizontal) it.width else it.height } + gap
        var cursor = ((if (horizontal) page.width else page.height) - total) / 2
        return sizes.mapIndexed { index, size ->
            val placement = if (horizontal) PdfPlacement(index, cursor, (page.height - size.height) / 2, size) else PdfPlacement(index, (page.width - size.width) / 2, cursor, size)
            cursor += if (horizontal) size.width + gap else size.height + gap
            placement
        }
    }
}

/**
 * Matched case-insensitively against the name part before its first dot.
 */
private val reservedFileName =
    Regex("(CON|PRN|AUX|NUL|COM[1-9]|LPT[1-9])", RegexOption.IGNORE_CASE)

/**
 * Returns null for an unusable name; " Scan.PDF " becomes "Scan.pdf", while "con.backup" is
 * rejected.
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
    if (reservedFileName.matches(base.substringBefore('.'))) return null
    return "$base.pdf"
}

/**
 * 72 points per inch and 25.4 mm per inch, so 25.4 mm gives 72.
 */
fun mmToPoints(mm: Double): Double = mm * 72.0 / 25.4
