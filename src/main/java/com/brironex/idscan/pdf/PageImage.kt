package com.brironex.idscan.pdf

import androidx.compose.ui.graphics.ImageBitmap

/**
 * Load state of one page; private, so only this file sees it.
 */
private sealed interface PageImage {
    data object Loading : PageImage
    data object Error : PageImage
    data class Ready(val bitmap: ImageBitmap) : PageImage
}
