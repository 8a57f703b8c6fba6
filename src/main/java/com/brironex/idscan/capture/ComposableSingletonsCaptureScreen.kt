/*
 * Defines the capture screen's content lambdas as top-level values, each built once, so every
 * caller shares one instance. The button bodies take a RowScope receiver and each shows a single
 * string resource. The completion and discard bodies take no receiver, so they fit any plain
 * composable slot.
 */
package com.brironex.idscan.capture

import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.unit.dp
import com.brironex.idscan.R

/** Composable lambda singletons for stable references. */
internal val editorDoneButtonContent: @Composable RowScope.() -> Unit = {
  Text(stringResource(R.string.editor_done))
}

internal val continuePdfButtonContent: @Composable RowScope.() -> Unit = {
  Text(stringResource(R.string.continue_pdf))
}

/**
 * Title and description stack with 4 dp between them, aligned to the start edge of a full-width
 * column padded 14 dp on every side.
 */
internal val captureCompleteContent: @Composable () -> Unit = {
  Column(
    Modifier.fillMaxWidth().padding(14.dp),
    verticalArrangement = Arrangement.spacedBy(4.dp),
    horizontalAlignment = Alignment.Start,
  ) {
    // The heading semantics let accessibility services jump to this title, and the semibold
    // titleMedium style sets it above the body line.
    Text(
      stringResource(R.string.capture_complete),
      style = MaterialTheme.typography.titleMedium,
      fontWeight = FontWeight.SemiBold,
      modifier = Modifier.semantics { heading() },
    )
    Text(
      stringResource(R.string.capture_complete_desc),
      style = MaterialTheme.typography.bodyMedium,
    )
  }
}

internal val swapSidesButtonContent: @Composable RowScope.() -> Unit = {
  Text(stringResource(R.string.swap_sides))
}

internal val finishCaptureButtonContent: @Composable RowScope.() -> Unit = {
  Text(stringResource(R.string.finish_capture))
}

internal val cancelRetakeButtonContent: @Composable RowScope.() -> Unit = {
  Text(stringResource(R.string.cancel_retake))
}

/**
 * Plain body text with no receiver, so it fits a slot that expects a composable taking no
 * arguments.
 */
internal val discardCaptureDescContent: @Composable () -> Unit = {
  Text(
    stringResource(R.string.discard_capture_desc),
    style = MaterialTheme.typography.bodyMedium,
  )
}
