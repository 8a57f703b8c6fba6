/*
 * Represents a preview as loading, ready with its bitmap, or failed.
 */
package com.brironex.idscan.editor

import androidx.compose.ui.graphics.ImageBitmap

sealed interface Preview {
    data object Loading : Preview

    data class Ready(val bitmap: ImageBitmap) : Preview

    data object Error : Preview
}
