/*
 * Shows a crop editor for a photo: a preview is decoded in the background, document corners are
 * optionally detected as a suggestion, and the user moves four crop corners by dragging on a
 * canvas or by picking a corner chip and using two sliders. The in-progress crop is a saveable
 * draft held as an encoded DoubleArray and cleared when the photo revision changes. The shown crop
 * falls back from draft to saved crop to suggestion to the full photo. CropCanvas draws the fitted
 * preview and outline, and fitImage and positionOf map between 0..1 coordinates and canvas pixels.
 * Nothing is committed until Apply passes the working quadrilateral to onApply.
 */
package com.brironex.idscan.editor

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.background
import androidx.compose.foundation.gestures.detectDragGestures
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Rect
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.ClipOp
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.graphics.Path
import androidx.compose.ui.graphics.drawscope.Stroke
import androidx.compose.ui.graphics.drawscope.withTransform
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.brironex.idscan.R
import com.brironex.idscan.capture.decodePhotoPreview
import com.brironex.idscan.ui.loadPreviewBitmap
import com.brironex.idscan.vision.DocumentVision
import com.brironex.idscan.vision.Quadrilateral
import com.brironex.idscan.vision.Vertex
import com.brironex.idscan.vision.withCropMargin
import kotlin.math.roundToInt

@Composable
fun CropEditor(
    photo: EditablePhoto,
    onApply: (Quadrilateral) -> Unit
) {
    // Keyed on the revision, so a new revision discards any unapplied draft; null means no edit
    // has been made yet.
    var draft by rememberSaveable(photo.revision) { mutableStateOf<DoubleArray?>(null) }
    // Index into cornerNames and working.corners, so both lists must use the same corner order.
    var selected by rememberSaveable(photo.revision) { mutableIntStateOf(0) }

    val source by produceState<CropSource>(
        initialValue = CropSource.Loading,
        key1 = photo.original,
        key2 = photo.revision
    ) {
        // The produced state survives key changes, so it is reset here to show the loading text
        // rather than the previous preview while the new one decodes.
        value = CropSource.Loading
        var suggested: Quadrilateral? = null
        // Corner detection runs on the decoded preview; a failure only drops the suggestion.
        val bitmap = loadPreviewBitmap {
            // A failed decode makes the whole block yield null, which becomes CropSource.Error
            // below.
            val preview = decodePhotoPreview(photo.original, 1200) ?: return@loadPreviewBitmap null
            suggested = try {
                // Detected points are divided by the preview size to give 0..1 fractions (x 600 in
                // a 1200-wide preview becomes 0.5), then given a margin and kept only if
                // isValidCrop accepts them.
                DocumentVision.findDocument(preview)
                    ?.map { Vertex(it.x / preview.width, it.y / preview.height) }
                    ?.withCropMargin()
                    ?.takeIf { it.isValidCrop() }
            } catch (e: RuntimeException) {
                // The preview is still returned after a detection error, so the editor works
                // without a suggestion.
                null
            } catch (e: OutOfMemoryError) {
                null
            }
            preview
        }
        value = if (bitmap == null) CropSource.Error else CropSource.Ready(bitmap, suggested)
    }

    Text(stringResource(R.string.crop_instruction), style = MaterialTheme.typography.bodyMedium)
    // Until the preview is ready, only the instruction and a status line are shown; the polite
    // live region lets screen readers announce the change, and the early return skips the canvas
    // and controls.
    val ready = source as? CropSource.Ready ?: run {
        Text(
            stringResource(
                if (source == CropSource.Error) R.string.preview_failed
                else R.string.photo_processing
            ),
            modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite }
        )
        return
    }
    // The suggestion is a default only when auto crop is on; the Suggested button below offers it
    // either way.
    val automaticCrop = if (photo.edits.useAutoCrop) ready.suggested else null
    // For example, with no draft, no saved crop and auto crop off, the editor starts from
    // fullPhotoCrop.
    val working = decodeCrop(draft) ?: photo.edits.crop ?: automaticCrop ?: fullPhotoCrop
    // Each drag step builds on the latest draft read at call time rather than the captured working
    // value, so several moves before recomposition accumulate instead of overwriting each other.
    CropCanvas(
        bitmap = ready.bitmap,
        quadrilateral = working,
        selected = selected,
        onMove = { index, point ->
            selected = index
            draft = (decodeCrop(draft) ?: working).moveCorner(index, point).encode()
        }
    )

    val cornerNames = listOf(
        R.string.crop_top_left,
        R.string.crop_top_right,
        R.string.crop_bottom_right,
        R.string.crop_bottom_left
    )
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        cornerNames.indices.forEach { index ->
            FilterChip(
                selected = selected == index,
                onClick = { selected = index },
                label = { Text(stringResource(cornerNames[index])) },
                modifier = Modifier.testTag("crop_corner_$index")
            )
        }
    }
    // Reads the corner that the chips, text and sliders below all refer to.
    val corner = working.corners[selected]
    val horizontalLabel = stringResource(R.string.crop_horizontal)
    val verticalLabel = stringResource(R.string.crop_vertical)
    val cornerName = stringResource(cornerNames[selected])
    val xDescription = stringResource(R.string.crop_axis_corner, horizontalLabel, cornerName)
    val yDescription = stringResource(R.string.crop_axis_corner, verticalLabel, cornerName)
    // Coordinates are shown as whole percentages.
    Text(stringResource(R.string.crop_coordinate, horizontalLabel, (corner.x * 100).roundToInt()))
    // With steps = 99 the slider has 101 positions, 0.00 to 1.00 in 0.01 steps, matching the
    // whole-percentage text; only x changes and the corner's y is kept.
    Slider(
        value = corner.x.toFloat(),
        onValueChange = { value ->
            draft = working.moveCorner(selected, Vertex(value.toDouble(), corner.y)).encode()
        },
        valueRange = 0f..1f,
        steps = 99,
        modifier = Modifier.fillMaxWidth().testTag("crop_x").semantics { contentDescription = xDescription }
    )
    Text(stringResource(R.string.crop_coordinate, verticalLabel, (corner.y * 100).roundToInt()))
    // Same as the x slider, but only y changes and the corner's x is kept.
    Slider(
        value = corner.y.toFloat(),
        onValueChange = { value ->
            draft = working.moveCorner(selected, Vertex(corner.x, value.toDouble())).encode()
        },
        valueRange = 0f..1f,
        steps = 99,
        modifier = Modifier.fillMaxWidth().testTag("crop_y").semantics { contentDescription = yDescription }
    )
    // These buttons only replace the draft; the crop still has to be applied.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
        TextButton(
            onClick = {
                draft = fullPhotoCrop.encode()
            },
            modifier = Modifier.testTag("crop_full")
        ) {
            Text(
                text = stringResource(R.string.crop_full_photo),
            )
        }
        // Shown only when detection produced a suggestion that passed isValidCrop, whether or not
        // auto crop is on.
        ready.suggested?.let { suggested ->
            TextButton(onClick = {
                draft = suggested.encode()
            }) {
                Text(
                    text = stringResource(R.string.crop_suggested),
                )
            }
        }
    }
    // Commits whatever is shown: the draft, saved crop, suggestion or full photo.
    Button(
        onClick = { onApply(working) },
        modifier = Modifier.fillMaxWidth().testTag("apply_crop")
    ) {
        Text(
            text = stringResource(R.string.apply_crop),
        )
    }
}

@Composable
private fun CropCanvas(
    bitmap: ImageBitmap,
    quadrilateral: Quadrilateral,
    selected: Int,
    onMove: (Int, Vertex) -> Unit
) {
    // The gesture coroutine restarts only when the bitmap changes, so these let it read the latest
    // crop and callback without interrupting a drag.
    val currentCrop by rememberUpdatedState(quadrilateral)
    val currentOnMove by rememberUpdatedState(onMove)
    val description = stringResource(R.string.crop_canvas)
    Canvas(
        modifier = Modifier.fillMaxWidth().height(300.dp).clip(RoundedCornerShape(14.dp))
            .background(Color(0xFF111A2B)).testTag("crop_canvas")
            .semantics { contentDescription = description }
            .pointerInput(bitmap) {
                // Index of the grabbed corner; it stays null when a drag starts away from every
                // corner, so that drag moves nothing.
                var active: Int? = null
                // Recomputed from the current size on each event and uses the same padding as the
                // drawing code, so touches line up with what is drawn.
                fun imageRect(): Rect = fitImage(size.width.toFloat(), size.height.toFloat(), bitmap, 14.dp.toPx())
                detectDragGestures(
                    onDragStart = { start ->
                        val rect = imageRect()
                        val points = currentCrop.corners.map { positionOf(rect, it) }
                        // Grab the nearest corner, but only within the touch radius.
                        active = points.indices.minBy { (points[it] - start).getDistance() }
                            .takeIf { index ->
                                (points[index] - start).getDistance() <= 33.dp.toPx()
                            }
                    },
                    onDragEnd = { active = null },
                    onDragCancel = { active = null }
                ) { change, _ ->
                    active?.let { index ->
                        change.consume()
                        // The pointer is normalized against the fitted image, not the canvas;
                        // dragging past the image edge gives values outside 0..1, and no clamping
                        // happens here.
                        val rect = imageRect()
                        currentOnMove(
                            index,
                            Vertex(
                                ((change.position.x - rect.left) / (rect.right - rect.left)).toDouble(),
                                ((change.position.y - rect.top) / (rect.bottom - rect.top)).toDouble()
                            )
                        )
                    }
                }
            }
    ) {
        val rect = fitImage(size.width, size.height, bitmap, 14.dp.toPx())
        drawImage(
            image = bitmap,
            dstOffset = IntOffset(rect.left.roundToInt(), rect.top.roundToInt()),
            dstSize = IntSize(
                (rect.right - rect.left).roundToInt(),
                (rect.bottom - rect.top).roundToInt()
            )
        )
        val points = quadrilateral.corners.map { positionOf(rect, it) }
        // The path is the crop outline itself; clipping with Difference limits the dimming to
        // everything outside it.
        val outside = Path().apply {
            moveTo(points.first().x, points.first().y)
            points.drop(1).forEach { lineTo(it.x, it.y) }
            close()
        }
        // Darken the image outside the crop outline.
        withTransform({ clipPath(outside, ClipOp.Difference) }) {
            drawRect(
                Color.Black.copy(alpha = 0.52f),
                topLeft = rect.topLeft,
                size = Size(rect.right - rect.left, rect.bottom - rect.top)
            )
        }
        drawPath(outside, Color(0xFF65E6F6), style = Stroke(width = 2.dp.toPx()))
        // The selected corner is filled in a different colour, and each handle gets a ring in the
        // background colour so it stays visible over the image.
        points.forEachIndexed { index, point ->
            drawCircle(
                if (index == selected) Color(0xFFFBBF24) else Color(0xFF65E6F6),
                radius = 9.dp.toPx(),
                center = point
            )
            drawCircle(
                Color(0xFF111A2B),
                radius = 9.dp.toPx(),
                center = point,
                style = Stroke(2.dp.toPx())
            )
        }
    }
}

/**
 * Scales the bitmap to fit inside the padded area while keeping its aspect ratio, then centres it
 * on whole pixels. For example, a 1000x300 canvas, 20 px padding and a 1200x900 bitmap give scale
 * min(0.8, 0.289), a 347x260 image, left 327 and top 20.
 */
private fun fitImage(width: Float, height: Float, bitmap: ImageBitmap, padding: Float): Rect {
    val scale = minOf(
        (width - padding * 2) / bitmap.width,
        (height - padding * 2) / bitmap.height
    )
    // The minimum of 1 keeps the width and height non-zero when the padding leaves no room, so the
    // drag normalization never divides by zero.
    val imageWidth = (bitmap.width * scale).roundToInt().coerceAtLeast(1)
    val imageHeight = (bitmap.height * scale).roundToInt().coerceAtLeast(1)
    val left = ((width - imageWidth) / 2f).roundToInt().toFloat()
    val top = ((height - imageHeight) / 2f).roundToInt().toFloat()
    return Rect(left, top, left + imageWidth, top + imageHeight)
}

/**
 * Inverse of the drag normalization: vertex (0.5, 0.5) lands at the centre of the fitted image.
 */
private fun positionOf(rect: Rect, vertex: Vertex): Offset = Offset(
    rect.left + (rect.right - rect.left) * vertex.x.toFloat(),
    rect.top + (rect.bottom - rect.top) * vertex.y.toFloat()
)
