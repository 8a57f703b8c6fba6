/*
 * Models a crop image source as still loading, failed, or ready with a bitmap and an optional
 * suggested quadrilateral.
 */
package com.brironex.idscan.editor

import androidx.compose.ui.graphics.ImageBitmap
import com.brironex.idscan.vision.Quadrilateral

internal sealed interface CropSource {
    data object Loading : CropSource
    data object Error : CropSource
    data class Ready(val bitmap: ImageBitmap, val suggested: Quadrilateral?) : CropSource
}
