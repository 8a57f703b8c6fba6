/*
 * Turns a stream of per-frame detections into one capture trigger. When a later side starts,
 * update first waits until no quad has been seen for 300 ms. It then needs the quad to stay within
 * 0.020 of an anchor quad for at least 4 frames spanning 700 ms. A gap outside 1..500 ms between
 * frames restarts either timer, and a busy frame or a side change clears all progress.
 */
package com.brironex.idscan.vision

/** Decides when to auto-capture: waits for the card to be turned between sides and for the contour to hold still. */
class AutoCaptureGate {

    private var lastSide: Int? = null
    private var waitingForTurn = false
    /**
     * These hold the newest empty frame and the start of the current run of empty frames, both
     * used only while waiting for the turn.
     */
    private var lastClear: Long? = null
    private var clearSince: Long? = null
    private var anchor: Quadrilateral? = null
    private var stableSince = 0L
    private var stableFrames = 0
    private var lastStable = 0L

    /** True for a side after the first until that side has been seen and the card has been turned. */
    fun needsTurn(side: Int): Boolean = side > 0 &&
        (lastSide != side || waitingForTurn)

    fun update(
        side: Int, enabled: Boolean, busy: Boolean, quad: Quadrilateral?,
        ready: Boolean, timeMs: Long
    ): Boolean {
        if (side != lastSide) {
            waitingForTurn = side > 0
            lastSide = side
            clearSince = null; lastClear = null
            resetStability()
        }
        if (busy) {
            clearSince = null; lastClear = null
            resetStability(); return false
        }
        if (waitingForTurn) {
            if (quad != null) {
                clearSince = null
                lastClear = null
            } else {
                if (lastClear?.let { timeMs - it in 1..500 } != true) {
                    clearSince = timeMs
                }
                lastClear = timeMs
                if (timeMs - (clearSince ?: timeMs) >= 300) waitingForTurn = false
            }
            return false
        }
        if (!enabled || !ready || quad == null) {
            resetStability(); return false
        }
        val prev = anchor
        if (prev != null) {
            // Corners are compared against the anchor rather than the previous frame, so slow
            // drift that adds up past 0.020 also restarts the count.
            val moved = prev.corners.zip(quad.corners).any { (a, b) -> a.distanceTo(b) > 0.020 }
            if (moved) {
                anchor = quad; stableSince = timeMs; stableFrames = 0
            } else if (timeMs - lastStable !in 1..500) {
                anchor = quad; stableSince = timeMs; stableFrames = 0
            }
        } else {
            anchor = quad; stableSince = timeMs; stableFrames = 0
        }
        lastStable = timeMs
        stableFrames += 1
        // With frames every 150 ms from t=0, the count is five at 600 ms but too little time has
        // passed. At 750 ms both conditions hold, so it fires once and clears the anchor.
        if (stableFrames >= 4 && timeMs - stableSince >= 700) {
            resetStability()
            return true
        }
        return false
    }

    fun resetStability() {
        anchor = null; stableFrames = 0
    }
}
