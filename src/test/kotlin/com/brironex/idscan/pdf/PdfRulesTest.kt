/*
 * Checks the PDF rules that run without a device. It covers PdfLayout.plan's page geometry for
 * each template and the inputs it rejects, pdfFileName's accepted and refused names, the int-array
 * round trip of PdfOptions with its field-by-field fallbacks, withTemplate's forced values,
 * PdfSession.renamed and requestedPdfPages. Expected distances are written in millimetres and
 * converted through mmToPoints.
 */
package com.brironex.idscan.pdf

import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertSame
import org.junit.Assert.assertThrows
import org.junit.Assert.assertTrue
import org.junit.Test

class PdfRulesTest {
    // An ID-1 card's aspect, so the actual-size template fills its envelope.
    private val card = PdfSize(856.0, 539.8)

    /**
     * Every layout here gets the same card size twice, the front at index 0 and the back at index
     * 1, so a single-page plan destructures into exactly two placed images.
     */
    private fun plan(options: PdfOptions) = PdfLayout.plan(options, listOf(card, card))

    /**
     * A tolerance of 0.01 absorbs floating-point error, since both sides of the comparison pass
     * through unit conversions.
     */
    private fun near(expected: Double, actual: Double) = assertEquals(expected, actual, 0.01)

    @Test fun layoutPerTemplate() {
        val classic = plan(PdfOptions()).single()
        val (front, back) = classic.images
        // Classic makes the front 145 mm wide and centres it across the page, and the back's y
        // sits 14 mm past the front's bottom edge.
        near(mmToPoints(145.0), front.size.width)
        near((classic.size.width - front.size.width) / 2, front.x)
        near(front.y + front.size.height + mmToPoints(14.0), back.y)
        // Compact narrows the front to 95 mm.
        near(mmToPoints(95.0), plan(PdfOptions().withTemplate(PdfTemplate.Compact)).single().images[0].size.width)

        val horizontal = plan(PdfOptions().withTemplate(PdfTemplate.Horizontal)).single()
        // Horizontal turns the page landscape and puts the two sides in one row, 12 mm apart and
        // sharing a top edge.
        assertTrue(horizontal.size.width > horizontal.size.height)
        val (left, right) = horizontal.images
        near(left.x + left.size.width + mmToPoints(12.0), right.x)
        near(left.y, right.y)

        val separate = plan(PdfOptions().withTemplate(PdfTemplate.SeparatePages))
        // SeparatePages gives one page per side, and each page lists only the index of its own
        // image.
        assertEquals(listOf(listOf(0), listOf(1)), separate.map { page -> page.images.map { it.image } })

        val actual = plan(PdfOptions().withTemplate(PdfTemplate.ActualSize)).single().images
        actual.forEach {
            // ActualSize draws both sides at ID-1 dimensions, 85.6 by 53.98 mm, whatever the
            // source size is, and lines them up on the same x.
            near(mmToPoints(85.6), it.size.width)
            near(mmToPoints(53.98), it.size.height)
        }
        near(actual[0].x, actual[1].x)
    }

    @Test fun layoutFailures() {
        // Margins wider than the page, and ID-3 cards that fit A5 neither stacked nor side by side.
        assertThrows(PdfLayoutException::class.java) { plan(PdfOptions(marginMm = 110)) }
        assertThrows(PdfLayoutException::class.java) {
            plan(PdfOptions(paper = PdfPaper.A5, documentSize = PdfDocumentSize.Id3).withTemplate(PdfTemplate.ActualSize))
        }
        // A single image size and a zero dimension fail as IllegalArgumentException, which is
        // distinct from the PdfLayoutException that layouts too large for the page raise.
        assertThrows(IllegalArgumentException::class.java) { PdfLayout.plan(PdfOptions(), listOf(card)) }
        assertThrows(IllegalArgumentException::class.java) { PdfLayout.plan(PdfOptions(), listOf(card, PdfSize(0.0, 1.0))) }
    }

    @Test fun fileNames() {
        // The name is trimmed and its extension is matched without regard to case, so "  Scan.PDF
        // " becomes "Scan.pdf". An extension that is not .pdf stays, and .pdf is appended after
        // it. A stem of 80 characters is the longest accepted.
        assertEquals("Scan.pdf", pdfFileName("  Scan.PDF "))
        assertEquals("my.card.pdf", pdfFileName("my.card"))
        assertEquals("a".repeat(80) + ".pdf", pdfFileName("a".repeat(80)))
        // Refused here: an empty or blank stem, 81 characters, a trailing dot, a slash, a colon, a
        // control character, and reserved device names in any case, with or without an extension.
        for (bad in listOf("", " .pdf", "a".repeat(81), "name.", "a/b", "a:b", "a\u0001b", "CON", "con.txt", "lpt1.pdf")) {
            // The bad name serves as the assertion message, so a failure shows which input was
            // wrongly accepted.
            assertNull(bad, pdfFileName(bad))
        }
    }

    @Test fun optionsEncodeDecodeAndTemplates() {
        val options = PdfOptions(
            PdfTemplate.ActualSize, PdfPaper.Letter, PdfOrientation.Landscape, 3, 7,
            PdfDocumentSize.Id2, false, PdfQuality.Maximum, PdfCompression.High, "x",
        )
        // Every field survives encode and decode, and the file name travels separately as decode's
        // second argument.
        assertEquals(options, PdfOptions.decode(options.encode(), "x"))
        assertEquals(PdfOptions(), PdfOptions.decode(IntArray(8), "x"))
        assertEquals(PdfOptions(), PdfOptions.decode(null, null))
        // Unknown ordinals fall back field by field; distances are clamped to 0..35 mm.
        assertEquals(
            PdfOptions(paper = PdfPaper.A5, marginMm = 35, gapMm = 0, fileName = "y"),
            PdfOptions.decode(intArrayOf(99, 1, 0, 50, -3, 0, 1, 1, 1), "y"),
        )
        // withTemplate leaves the gap alone for Classic. Horizontal forces landscape orientation
        // and a 12 mm gap, which overrides the 3 mm passed in.
        assertEquals(3, PdfOptions(gapMm = 3).withTemplate(PdfTemplate.Classic).gapMm)
        assertEquals(
            PdfOptions(template = PdfTemplate.Horizontal, orientation = PdfOrientation.Landscape, gapMm = 12),
            PdfOptions(gapMm = 3).withTemplate(PdfTemplate.Horizontal),
        )
    }

    @Test fun sessionRename() {
        val result = PdfResult(File("generated.pdf"), "Old.pdf", 1)
        val session = PdfSession(PdfOptions(fileName = "Old"), result = result)
        // renamed returns the very same session when the name does not change, or when the session
        // is busy.
        assertSame(session, session.renamed("Old"))
        session.copy(busy = true).let { assertSame(it, it.renamed("New")) }
        val renamed = session.renamed(" New ")
        // The options keep the raw text, spaces included, while the result's file name takes the
        // cleaned pdfFileName form.
        assertEquals(" New ", renamed.options.fileName)
        assertEquals(result.copy(fileName = "New.pdf"), renamed.result)
        // A name pdfFileName refuses stays in the options only.
        val refused = session.renamed("a|b")
        assertEquals("a|b", refused.options.fileName)
        assertSame(result, refused.result)
    }

    @Test fun requestedPages() {
        // Ranges are clipped to the page count and merged, and each index appears once. With 5
        // pages, 1..2 and 2..7 give 1, 2, 3, 4, while a range wholly past the end gives nothing.
        assertEquals(listOf(1, 2, 3, 4), requestedPdfPages(5, listOf(1..2, 2..7)))
        assertEquals(listOf(0, 1, 2), requestedPdfPages(3, listOf(0..Int.MAX_VALUE)))
        assertEquals(emptyList<Int>(), requestedPdfPages(3, listOf(5..9)))
    }
}
