/*
 * Lets code that expects a no-argument function exchange the two document sides on one fixed
 * CaptureViewModel.
 */
package com.brironex.idscan.capture

import kotlin.jvm.functions.Function0
import kotlin.jvm.internal.FunctionReferenceImpl

/** Bound reference to [CaptureViewModel.swapSides]. */
internal class SwapSidesReference(
    receiver: CaptureViewModel,
) : FunctionReferenceImpl(0, receiver, CaptureViewModel::class.java, "swapSides", "swapSides()V", 0), Function0<Any?> {
    /**
     * The receiver is bound when this object is built, so each call swaps sides on that same view
     * model.
     */
    override fun invoke() {
        (boundReceiver as CaptureViewModel).swapSides()
    }
}
