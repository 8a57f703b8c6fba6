package com.brironex.idscan.capture

import android.graphics.Bitmap
import java.io.File

/**
 * Decode a photo via [PhotoSource] into a preview [Bitmap] limited by [maxEdge]; null if the file
 * can't be opened.
 */
internal fun decodePhotoPreview(file: File, maxEdge: Int = 960): Bitmap? =
    PhotoSource.open(file)?.decode(maxEdge)
