/*
 * Adapts the CameraX save callback into one boolean completion: true once the image is saved,
 * false when capture fails.
 */
package com.brironex.idscan.capture

import androidx.camera.core.ImageCapture
import androidx.camera.core.ImageCaptureException

class TakePhotoCallback internal constructor(
    private val complete: (Boolean) -> Unit,
) : ImageCapture.OnImageSavedCallback {

    override fun onImageSaved(result: ImageCapture.OutputFileResults) = complete(true)

    override fun onError(exception: ImageCaptureException) = complete(false)
}
