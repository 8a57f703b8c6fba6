package com.brironex.idscan.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brironex.idscan.R

// Button labels of the crop editor.
@Suppress("MaxLineLength")
object ComposableSingletonsCropEditorKt {
  /**
   * Fixed lambdas on a singleton, so every composition reuses the same label instances; each reads
   * its string resource when composed.
   */
  internal val fullPhotoLabel: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.crop_full_photo),
      )
    }

  internal val suggestedCropLabel: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.crop_suggested),
      )
    }

  internal val applyCropLabel: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.apply_crop),
      )
    }
}
