/*
 * Checks the capture guidance. assessFrame picks one CaptureAdvice from a card outline, the light,
 * focus and glare readings and the frame ratio. AutoCaptureGate fires only after a steady hold,
 * and for the back only after the card has been out of view. Coordinates are fractions of the
 * frame, and times are plain milliseconds passed in.
 */
package com.brironex.idscan.vision

import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Test

class VisionRulesTest {
    /**
     * Builds an axis-aligned rectangle whose corners run clockwise from the top-left.
     */
    private fun quad(left: Double, top: Double, right: Double, bottom: Double) =
        Quadrilateral(Vertex(left, top), Vertex(right, top), Vertex(right, bottom), Vertex(left, bottom))

    /**
     * The card outline is 76% wide and 60% tall, which is accepted as Ready at a 4:3 ratio with
     * good light and focus.
     */
    private val card = quad(0.12, 0.2, 0.88, 0.8)
    private val good = FrameQuality(light = 120.0, focus = 200.0, possibleGlare = false)

    @Test fun assessFrameAdvice() {
        val ratio = 4.0 / 3.0
        assertEquals(CaptureAdvice.Ready, assessFrame(card, good, ratio))
        assertEquals(CaptureAdvice.LowLight, assessFrame(card, good.copy(light = 40.0), ratio))
        assertEquals(CaptureAdvice.Align, assessFrame(null, good, ratio))
        // A box 30% wide asks to move closer and one 96% wide asks to move away. A 40% by 50% box
        // has the wrong shape for a card and asks to straighten.
        assertEquals(CaptureAdvice.MoveCloser, assessFrame(quad(0.35, 0.4, 0.65, 0.6), good, ratio))
        assertEquals(CaptureAdvice.MoveAway, assessFrame(quad(0.02, 0.2, 0.98, 0.8), good, ratio))
        assertEquals(CaptureAdvice.Straighten, assessFrame(quad(0.3, 0.2, 0.7, 0.7), good, ratio))
        // Glare and blur are each reported on an otherwise ready card.
        assertEquals(CaptureAdvice.Glare, assessFrame(card, good.copy(possibleGlare = true), ratio))
        assertEquals(CaptureAdvice.Blur, assessFrame(card, good.copy(focus = 20.0), ratio))
    }

    @Test fun autoCaptureWaitsForAStillCardHeldLongEnough() {
        val gate = AutoCaptureGate()
        // Four frames over 600 ms are not enough; the hold then reaches 700 ms and fires once.
        assertFalse((0..3).any { gate.update(0, true, false, card, true, it * 200L) })
        assertTrue(gate.update(0, true, false, card, true, 800))
        assertFalse(gate.update(0, true, false, card, true, 1000))
        // A corner that moves restarts the hold.
        val moved = card.map { Vertex(it.x + 0.05, it.y) }
        assertFalse((6..9).any { gate.update(0, true, false, if (it % 2 == 0) card else moved, true, it * 200L) })
    }

    @Test fun autoCaptureWaitsForTheCardToBeTurnedForTheBack() {
        val gate = AutoCaptureGate()
        assertTrue(gate.needsTurn(1))
        // Still in view: no capture however long it is held.
        assertFalse((0..8).any { gate.update(1, true, false, card, true, it * 100L) })
        assertTrue(gate.needsTurn(1))
        // Out of view for 300 ms counts as turned.
        (9..12).forEach { gate.update(1, true, false, null, true, it * 100L) }
        assertFalse(gate.needsTurn(1))
        // Once the card is turned, a steady card fires again somewhere in the frames from 1300 to
        // 2200 ms.
        assertTrue((13..22).any { gate.update(1, true, false, card, true, it * 100L) })
    }
}
