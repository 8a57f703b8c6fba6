/*
 * Holds one composable lambda with a RowScope receiver, so it fits row-scoped content slots, that
 * shows the localized edit_photo string as Text.
 */
package com.brironex.idscan.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.res.stringResource

import com.brironex.idscan.R

// Button labels of the edit review screen.
@Suppress("MaxLineLength")
object EditReviewLabels {
  internal val editPhotoLabel: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.edit_photo),
      )
    }
}
