/*
 * Keeps button content as top-level values, so each lambda is created once and every caller passes
 * the same instance. Each runs with a RowScope receiver, so it fits a row-based button content
 * slot.
 */
package com.brironex.idscan.capture

import androidx.compose.foundation.layout.RowScope
import androidx.compose.foundation.layout.padding
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.ui.Modifier
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.unit.dp
import com.brironex.idscan.R
import com.brironex.idscan.ui.BrironexIcon

/** Composable lambda singletons for stable references. */
internal val capturePhotoButtonContent: @Composable RowScope.() -> Unit = {
  BrironexIcon(R.drawable.ic_scan, Modifier.padding(end = 6.dp))
  Text(stringResource(R.string.capture_photo))
}

/**
 * Retry shows text only, whereas the capture button puts the scan icon before its label with 6 dp
 * of padding after the icon.
 */
internal val retryButtonContent: @Composable RowScope.() -> Unit = {
  Text(stringResource(R.string.retry))
}
