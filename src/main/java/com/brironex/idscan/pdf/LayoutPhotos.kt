/*
 * Loading states for the layout photos.
 */
package com.brironex.idscan.pdf

import androidx.compose.ui.graphics.ImageBitmap

sealed interface LayoutPhotos {
    data object Loading : LayoutPhotos
    data object Unavailable : LayoutPhotos
    data class Ready(val images: List<ImageBitmap>) : LayoutPhotos {
        /**
         * Pixel width and height of each image, in the same order as images.
         */
        val dimensions = images.map { PdfSize(it.width.toDouble(), it.height.toDouble()) }
    }
}
