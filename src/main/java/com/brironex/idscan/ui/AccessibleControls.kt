package com.brironex.idscan.ui

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.size
import androidx.compose.material3.CircularProgressIndicator
import androidx.compose.material3.MaterialTheme
import androidx.compose.runtime.Composable
import androidx.compose.runtime.staticCompositionLocalOf
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.semantics.ProgressBarRangeInfo
import androidx.compose.ui.semantics.onClick
import androidx.compose.ui.semantics.progressBarRangeInfo
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.Dp
import androidx.compose.ui.unit.dp

/**
 * Whether reduced motion is on. When true, [WorkIndicator] renders a single
 * static arc ring instead of the spinning variant.
 */
val LocalReducedMotion = staticCompositionLocalOf { false }

/**
 * Exposes a named click action, so accessibility services announce [label]
 * for this element.
 */
fun Modifier.clickLabel(label: String): Modifier =
    semantics { onClick(label = label, action = null) }

/**
 * Drop-in replacement for [CircularProgressIndicator] that renders a static swept ring
 * with indeterminate progress semantics when [LocalReducedMotion] is true.
 */
@Composable
fun WorkIndicator(
  modifier: Modifier = Modifier,
  color: Color = MaterialTheme.colorScheme.primary,
  strokeWidth: Dp = 4.dp
) {
  val reducedMotion = LocalReducedMotion.current
  if (!reducedMotion) {
    CircularProgressIndicator(modifier = modifier, color = color, strokeWidth = strokeWidth)
  } else {
    // The 32.dp applies only when modifier sets no size, because an earlier size in the chain
    // wins. The indeterminate range info keeps the still ring announced as in progress.
    Canvas(
      modifier = modifier
        .size(32.dp)
        .semantics { progressBarRangeInfo = ProgressBarRangeInfo.Indeterminate }
    ) {
      val strokePx = strokeWidth.toPx()
      // The stroke is centred on the arc path, so the diameter shrinks by one stroke width to keep
      // it inside the canvas: a 32dp box with a 4dp stroke gives a 28dp arc. It is clamped at 0
      // when the stroke is wider than the box.
      val diameter = (size.minDimension - strokePx).coerceAtLeast(0f)
      // A single fixed arc (270 of 360 degrees) reads as "busy" without any rotation/motion.
      drawArc(
        color = color,
        startAngle = -90f,
        sweepAngle = 270f,
        useCenter = false,
        topLeft = Offset((size.width - diameter) / 2f, (size.height - diameter) / 2f),
        size = Size(diameter, diameter),
        style = Stroke(width = strokePx, cap = StrokeCap.Round)
      )
    }
  }
}
