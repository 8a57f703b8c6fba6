// Stands in for OpenCV's Android loader (org.opencv.android in the opencv AAR, which needs Android's native
// library): loads the desktop OpenCV natives of org.openpnp:opencv instead.
package org.opencv.android

import nu.pattern.OpenCV

object OpenCVLoader {
    @JvmStatic
    fun initLocal(): Boolean {
        OpenCV.loadLocally()
        return true
    }
}
