package com.brironex.idscan.pdf

import androidx.compose.foundation.layout.RowScope
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription

import com.brironex.idscan.R

/**
 * Each slot content is held in a val on one object, so every caller gets the same lambda instance
 * on each recomposition instead of a new allocation.
 */
internal object ComposableSingletonsPdfPreview {
  internal val lambda_n1216300617: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.pdf_share))
      }

  internal val lambda_n115282904: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.pdf_more))
      }

  /**
   * These two take no RowScope receiver, so they fit slots whose content is not placed in a row.
   */
  internal val lambda_n877469527: @Composable () -> Unit =
      {
        Text(text = stringResource(id = R.string.pdf_open_external))
      }

  internal val lambda_838388416: @Composable () -> Unit =
      {
        Text(text = stringResource(id = R.string.pdf_print))
      }

  internal val lambda_1065765080: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.pdf_options_short))
      }

  internal val lambda_1277870513: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.pdf_options_short))
      }

  internal val lambda_n871393854: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.pdf_retry))
      }

  internal val lambda_n1638355243: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.pdf_save))
      }

  internal val lambda_1616562337: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.history_rename))
      }

  internal val lambda_n1115132011: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.pdf_previous))
      }

  internal val lambda_446867724: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.pdf_next))
      }

  internal val lambda_1901143560: @Composable RowScope.() -> Unit =
      {
        Text(text = stringResource(id = R.string.pdf_retry))
      }

  /**
   * A bare "+" would be read aloud literally; clearAndSetSemantics drops it and exposes only the
   * localized zoom-in description.
   */
  internal val lambda_n584248162: @Composable RowScope.() -> Unit =
      {
        val description = stringResource(id = R.string.zoom_in)
        Text(text = "+",
            modifier = Modifier.clearAndSetSemantics {
              contentDescription = description
            })
      }

  internal val lambda_492119510: @Composable RowScope.() -> Unit =
      {
        val description = stringResource(id = R.string.zoom_out)
        Text(text = "\u2212",
            modifier = Modifier.clearAndSetSemantics {
              contentDescription = description
            })
      }
}
