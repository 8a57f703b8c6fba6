/*
 * Unit tests for the pure editing rules: PhotoEdits encoding and decoding, rotation stepping, crop
 * validity and corner moves on a Quadrilateral. inner is a valid crop whose corners run top-left,
 * top-right, bottom-right, bottom-left in 0..1 coordinates of the photo.
 */
package com.brironex.idscan.editor

import com.brironex.idscan.vision.Quadrilateral
import com.brironex.idscan.vision.Vertex
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertSame
import org.junit.Assert.assertTrue
import org.junit.Test

class PhotoEditsTest {
    private val inner = Quadrilateral(Vertex(0.1, 0.2), Vertex(0.9, 0.1), Vertex(0.8, 0.9), Vertex(0.2, 0.8))

    @Test fun encodeDecodeRoundTripsAndRejectsBadValues() {
        val edits = PhotoEdits(inner, 270, -40, 100, useAutoCrop = true)
        assertEquals(edits, PhotoEdits.decode(edits.encode()))
        assertEquals(PhotoEdits(rotation = 90), PhotoEdits.decode(PhotoEdits(rotation = 90).encode()))
        // Wrong length, unknown rotation, tone out of range, invalid crop.
        assertEquals(PhotoEdits(), PhotoEdits.decode(doubleArrayOf(90.0, 0.0, 0.0)))
        assertEquals(PhotoEdits(), PhotoEdits.decode(null))
        // Decoding keeps valid fields and resets the rest: 45 is not a rotation, so it becomes 0;
        // 500 and -300 clamp to the tone limits 100 and -100; and the reversed crop falls back to
        // the default.
        assertEquals(
            PhotoEdits(brightness = 100, contrast = -100),
            PhotoEdits.decode(doubleArrayOf(45.0, 500.0, -300.0, 0.0) + fullPhotoCrop.reversed().encode()),
        )
        // Rotation wraps: 270 plus a quarter turn gives 0.
        assertEquals(0, PhotoEdits(rotation = 270).rotateClockwise().rotation)
    }

    @Test fun validCropsAndCornerMoves() {
        assertTrue(fullPhotoCrop.isValidCrop())
        assertTrue(inner.isValidCrop())
        // Reversing the corner order runs the outline the other way, which is not a valid crop.
        assertFalse(fullPhotoCrop.reversed().isValidCrop())
        // A 0.05 square is rejected, so a crop has a minimum size.
        assertFalse(Quadrilateral(Vertex(0.0, 0.0), Vertex(0.05, 0.0), Vertex(0.05, 0.05), Vertex(0.0, 0.05)).isValidCrop())
        // A corner outside 0..1 is rejected.
        assertFalse(Quadrilateral(Vertex(-0.1, 0.0), Vertex(1.0, 0.0), Vertex(1.0, 1.0), Vertex(0.0, 1.0)).isValidCrop())
        // A point beyond the photo is clamped to its edge.
        assertEquals(Vertex(1.0, 0.3), inner.moveCorner(1, Vertex(1.4, 0.3)).topRight)
        assertEquals(Vertex(0.3, 0.25), fullPhotoCrop.moveCorner(0, Vertex(0.3, 0.25)).topLeft)
        // Dragging the top-left corner past the bottom-right one would cross the outline.
        assertSame(inner, inner.moveCorner(0, Vertex(0.95, 0.95)))
    }

    /**
     * Reorders the corners to top-left, bottom-left, bottom-right, top-right, so the outline winds
     * the other way.
     */
    private fun Quadrilateral.reversed() = Quadrilateral(topLeft, bottomLeft, bottomRight, topRight)
}
