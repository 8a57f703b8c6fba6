package com.brironex.idscan.vision

import kotlin.math.min

/** Proportions of the on-screen guide frame for an ID-1 card. */
object DocumentGuide {
    // width / height of an ID-1 card
    const val cardRatio = 1.585772508336421

    /**
     * For viewRatio above about 1.70 the fraction is narrower. Otherwise it is capped at 0.82.
     */
    fun widthFraction(viewRatio: Double): Double =
        min(0.82, 1.3954798073360504 / viewRatio)
}
