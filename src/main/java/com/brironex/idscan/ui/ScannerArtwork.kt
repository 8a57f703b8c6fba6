/*
 * Draws an illustration of two tilted cards inside four cyan corner brackets on a dotted grid,
 * with a horizontal scan line across them. Unless reducedMotion is true, an infinite transition
 * moves the line between y 34 and 103 in artwork units. The drawing lambda is remembered per State
 * object and reads the value only while drawing, so each animation frame triggers a redraw rather
 * than a rebuild of the lambda.
 */
package com.brironex.idscan.ui

import androidx.compose.animation.core.animateFloat
import androidx.compose.animation.core.infiniteRepeatable
import androidx.compose.animation.core.rememberInfiniteTransition
import androidx.compose.animation.core.RepeatMode
import androidx.compose.animation.core.tween
import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.runtime.Composable
import androidx.compose.runtime.remember
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.CornerRadius
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Brush
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.StrokeCap
import androidx.compose.ui.graphics.StrokeJoin
import androidx.compose.ui.graphics.drawscope.DrawScope
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.rotate
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.unit.dp

@Composable
fun ScannerArtwork(reducedMotion: Boolean) {
    // Holds the animated State, or null when motion is reduced.
    val line = if (reducedMotion) {
        null
    } else {
        val transition = rememberInfiniteTransition(label = "scanner")
        // The line moves from 34 to 103 over 2400 ms and then back, so one full cycle takes 4.8 s.
        transition.animateFloat(34f, 103f, infiniteRepeatable(tween(2_400), RepeatMode.Reverse), label = "scan line")
    }
    // Keyed on the State object, so the lambda is rebuilt only when that object changes, not on
    // every frame.
    val draw: DrawScope.() -> Unit = remember(line) {
            {
            // Fit the 280x144 artwork into the canvas, centred.
            val scale = minOf(size.width / 280f, size.height / 144f)
            // For example, a 560x152 canvas gives scale min(2, 1.056) = 1.056, so the art is 295.6
            // wide, left is 132.2 and top is 0.
            val left = (size.width - 280f * scale) / 2f
            val top = (size.height - 144f * scale) / 2f

            // The translation comes before the scale, so left and top stay in canvas pixels while
            // every coordinate below is in artwork units.
            withTransform({ translate(left, top); scale(scale, scale, Offset.Zero) }) {
                // 9 rows by 18 columns gives 162 dots, 16 units apart, spanning x 4 to 276 and y 8
                // to 136.
                repeat(9) { y ->
                    repeat(18) { x ->
                        drawCircle(Color(0xFF6E82BB).copy(alpha = 0.3f), 1f, Offset(4f + x * 16f, 8f + y * 16f))
                    }
                }

                val cyan = Color(0xFF22D3EE)
                drawPath(
                    Path().apply {
                        // Each moveTo starts a separate L-shaped bracket with a 6-unit rounded
                        // corner, and all four are stroked in one call.
                        moveTo(38f, 41f); lineTo(38f, 24f); quadraticTo(38f, 18f, 44f, 18f); lineTo(67f, 18f)
                        moveTo(215f, 18f); lineTo(238f, 18f); quadraticTo(244f, 18f, 244f, 24f); lineTo(244f, 41f)
                        moveTo(244f, 102f); lineTo(244f, 119f); quadraticTo(244f, 125f, 238f, 125f); lineTo(215f, 125f)
                        moveTo(67f, 125f); lineTo(44f, 125f); quadraticTo(38f, 125f, 38f, 119f); lineTo(38f, 102f)
                    },
                    cyan.copy(alpha = 0.9f),
                    style = Stroke(2f, cap = StrokeCap.Round, join = StrokeJoin.Round)
                )

                // The back card is drawn first so the front card covers it, with a fill and then
                // an outline.
                rotate(12f, Offset(146f, 70f)) {
                    drawRoundRect(Color(0xFF5757A5), Offset(88f, 29f), Size(119f, 76f), CornerRadius(10f))
                    drawRoundRect(Color(0xFF8389D9), Offset(88f, 29f), Size(119f, 76f), CornerRadius(10f), style = Stroke(1.3f))
                }
                rotate(-8f, Offset(132f, 74f)) {
                    // The gradient's end points are in the same rotated artwork units, so the
                    // shading turns with the card.
                    drawRoundRect(
                        Brush.linearGradient(listOf(Color(0xFFF0F5FF), Color(0xFFBFC9FF)), Offset(70f, 34f), Offset(192f, 110f)),
                        Offset(70f, 34f), Size(125f, 79f), CornerRadius(10f)
                    )
                    drawRoundRect(Color(0xFFB5BDF5), Offset(80f, 48f), Size(41f, 50f), CornerRadius(7f))
                    drawCircle(Color(0xFF5758AC), 7f, Offset(100f, 64f))
                    drawRoundRect(Color(0xFF5758AC), Offset(88f, 74f), Size(24f, 13f), CornerRadius(6f))
                    drawRoundRect(Color(0xFF565AB0), Offset(130f, 53f), Size(53f, 5f), CornerRadius(3f))
                    drawRoundRect(Color(0xFF868CCE), Offset(130f, 65f), Size(43f, 4f), CornerRadius(2f))
                    drawRoundRect(Color(0xFF868CCE), Offset(130f, 75f), Size(48f, 4f), CornerRadius(2f))
                    drawRoundRect(Color(0xFF6565BF), Offset(130f, 91f), Size(26f, 5f), CornerRadius(3f))
                }

                // Without animation the scan line rests in the middle.
                val y = line?.value ?: 72f
                // The gradient runs over the same x range as the line, so both ends fade to
                // transparent.
                val sweep = Brush.horizontalGradient(listOf(Color.Transparent, cyan, cyan, Color.Transparent), 43f, 239f)
                // A wide, faint stroke is drawn under a thin one to make a glow, and both are
                // drawn after the cards so they pass over them.
                drawLine(sweep, Offset(43f, y), Offset(239f, y), strokeWidth = 8f, alpha = 0.18f)
                drawLine(sweep, Offset(43f, y), Offset(239f, y), strokeWidth = 1.6f)
            }
        }
    }

    // The height is fixed and the width fills the parent, so the height usually limits the scale.
    Canvas(Modifier.fillMaxWidth().height(152.dp), onDraw = draw)
}
