package com.brironex.idscan.vision

/**
 * Priority comes from the check order in assessFrame, not from this declaration order.
 */
enum class CaptureAdvice {
    Align,       // no document found, or it is not inside the guide
    MoveCloser,  // document small compared to the guide
    MoveAway,    // document larger than the guide
    Straighten,  // card tilted, perspective distorts
    LowLight,    // light level too low
    Blur,        // frame blurred
    Glare,       // hotspots on the document
    Ready        // card inside, sharp, nothing to fix
}
