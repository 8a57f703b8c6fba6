package com.brironex.idscan.editor

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription

import com.brironex.idscan.R

// Button labels of the edit review screen.
@Suppress("MaxLineLength")
object ComposableSingletonsEditReviewKt {
  /**
   * Same shared-lambda pattern as the crop editor labels; strings are resolved at each
   * composition.
   */
  internal val editPhotoLabel: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.edit_photo),
      )
    }

  internal val retakePhotoLabel: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.retake_photo),
      )
    }

  // The glyph is replaced by a spoken label for accessibility.
  internal val zoomOutLabel: @Composable RowScope.() -> Unit =
    run {
      @Composable
      {
        val contentDescriptionState =
          stringResource(R.string.zoom_out)
        // Keyed on the label, so the semantics lambda is rebuilt only when the resolved string
        // changes.
        val semanticsConfiguration =
          remember(contentDescriptionState) {
            {
                p: SemanticsPropertyReceiver ->
              p.contentDescription = contentDescriptionState
            }
          }
        // clearAndSetSemantics also drops the Text's own semantics, so the glyph itself is never
        // read out.
        Text(
          text = "\u2212",
          modifier = Modifier
            .clearAndSetSemantics(semanticsConfiguration),
        )
      }
    }

  // The glyph is replaced by a spoken label for accessibility.
  internal val zoomInLabel: @Composable RowScope.() -> Unit =
    run {
      // Same pattern as zoom out; only the glyph and the string resource differ.
      @Composable
      {
        val contentDescriptionState=stringResource(R.string.zoom_in)
        val semanticsConfiguration=remember(contentDescriptionState) {
          { p: SemanticsPropertyReceiver -> p.contentDescription = contentDescriptionState }
        }
        Text(
          text = "+",
          modifier = Modifier
            .clearAndSetSemantics(semanticsConfiguration),
        )
      }
    }

  internal val cropFourCornersLabel: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.crop_four_corners),
      )
    }

  internal val rotatePhotoLabel: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.rotate_photo),
      )
    }

  internal val restorePhotoLabel: @Composable RowScope.() -> Unit =
    {
      Text(
        text = stringResource(R.string.restore_photo),
      )
    }
}
