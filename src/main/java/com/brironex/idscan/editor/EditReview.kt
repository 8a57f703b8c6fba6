package com.brironex.idscan.editor

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.FilterChip
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Slider
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.collectAsState
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.ColorMatrix
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.SemanticsPropertyReceiver
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.dp
import com.brironex.idscan.R
import com.brironex.idscan.capture.CaptureViewModel
import com.brironex.idscan.capture.DocumentSide
import com.brironex.idscan.ui.ActionWorkspace
import com.brironex.idscan.ui.loadPreviewBitmap
import kotlin.math.roundToInt

@Composable
fun EditReview(
    viewModel: CaptureViewModel,
    side: DocumentSide,
    cropOpen: MutableState<Boolean>,
    onBack: () -> Unit,
) {
    val state by viewModel.state.collectAsState()
    val photo = state.photo(side) ?: return
    val edits = photo.edits
    val update = { changed: PhotoEdits -> viewModel.updateEdits(side, changed) }
    // Zoom runs from 100% to 400% in steps of 50%.
    var zoom by rememberSaveable(side) { mutableFloatStateOf(1f) }
    // Only crop and rotation are rendered; the tone is applied on screen, so moving a slider
    // does not render the photo again.
    val geometry = photo.copy(edits = edits.copy(brightness = 0, contrast = 0))
    val preview by produceState<Preview>(initialValue = Preview.Loading, geometry) {
        // As in the crop editor, the previous bitmap is dropped while the new edits render.
        value = Preview.Loading
        val bitmap = loadPreviewBitmap { PhotoRenderer.geometry(geometry, 3200) }
        value = if (bitmap == null) Preview.Error else Preview.Ready(bitmap)
    }
    val sideName = stringResource(if (side == DocumentSide.Front) R.string.side_front else R.string.side_back)

    ActionWorkspace(
        R.string.editor_title,
        onBack,
        {
            // The crop editor has its own apply button, and back closes it.
            if (!cropOpen.value) {
                Row(Modifier.fillMaxWidth(), horizontalArrangement = Arrangement.spacedBy(8.dp)) {
                    val retakeDescription = stringResource(R.string.editor_retake_side, sideName)
                    TextButton(
                        onClick = {
                            viewModel.requestRetake(side)
                            onBack()
                        },
                        modifier = Modifier.testTag("editor_retake").semantics { contentDescription = retakeDescription },
                    ) {
                        Text(
                            text = stringResource(R.string.retake_photo),
                        )
                    }
                    Button(onClick = onBack, modifier = Modifier.weight(1f).testTag("editor_done")) {
                        Text(stringResource(R.string.editor_done))
                    }
                }
            }
        },
        12.dp,
    ) {
        if (cropOpen.value) {
            CropEditor(photo) { crop ->
                update(edits.copy(crop = crop))
                cropOpen.value = false
            }
            return@ActionWorkspace
        }
        Row(verticalAlignment = Alignment.CenterVertically) {
            Text(
                stringResource(R.string.editor_edit_side, sideName),
                Modifier.weight(1f).semantics { heading() },
                style = MaterialTheme.typography.titleMedium,
            )
            if (edits.hasAdjustments) {
                Text(
                    stringResource(R.string.editor_adjusted),
                    style = MaterialTheme.typography.labelMedium,
                    color = MaterialTheme.colorScheme.primary,
                )
            }
        }

        Text(stringResource(R.string.editor_preview), style = MaterialTheme.typography.titleSmall)
        BoxWithConstraints(
            Modifier.fillMaxWidth().height(300.dp).clip(RoundedCornerShape(14.dp))
                .background(Color(0xFF111A2B)).testTag("editor_preview"),
            contentAlignment = Alignment.Center,
        ) {
            when (val current = preview) {
                is Preview.Ready -> Box(
                    Modifier.fillMaxSize().horizontalScroll(rememberScrollState()).verticalScroll(rememberScrollState()),
                    contentAlignment = Alignment.Center,
                ) {
                    // At 100% the whole image fits the box; zooming in enlarges it and the box
                    // scrolls both ways.
                    Image(
                        current.bitmap,
                        contentDescription = stringResource(R.string.editor_full_image),
                        modifier = Modifier.size(this@BoxWithConstraints.maxWidth * zoom, this@BoxWithConstraints.maxHeight * zoom),
                        colorFilter = if (edits.hasTone) ColorFilter.colorMatrix(ColorMatrix(edits.toneMatrix())) else null,
                    )
                }
                else -> Text(
                    stringResource(
                        if (current == Preview.Error) R.string.preview_failed
                        else R.string.photo_processing
                    ),
                    color = Color.White,
                    modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                )
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(
                onClick = { zoom -= 0.5f },
                enabled = zoom > 1f,
                modifier = Modifier.testTag("editor_zoom_out"),
            ) {
                val zoomOutLabel =
                    stringResource(R.string.zoom_out)
                // Keyed on the label, so the semantics lambda is rebuilt only when the resolved string
                // changes.
                val semanticsConfiguration =
                    remember(zoomOutLabel) {
                        {
                                p: SemanticsPropertyReceiver ->
                            p.contentDescription = zoomOutLabel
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
            Text(stringResource(R.string.zoom_level, (zoom * 100).roundToInt()))
            OutlinedButton(
                onClick = { zoom += 0.5f },
                enabled = zoom < 4f,
                modifier = Modifier.testTag("editor_zoom_in"),
            ) {
                // Same pattern as zoom out; only the glyph and the string resource differ.
                val zoomInLabel=stringResource(R.string.zoom_in)
                val semanticsConfiguration=remember(zoomInLabel) {
                    { p: SemanticsPropertyReceiver -> p.contentDescription = zoomInLabel }
                }
                Text(
                    text = "+",
                    modifier = Modifier
                        .clearAndSetSemantics(semanticsConfiguration),
                )
            }
            TextButton(onClick = { zoom = 1f }, enabled = zoom != 1f, modifier = Modifier.testTag("editor_zoom_reset")) {
                Text(stringResource(R.string.zoom_reset))
            }
        }

        // The straightened copy is offered once it exists; a manual crop still takes precedence in
        // PhotoRenderer.
        if (state.slot(side) in state.correcting) {
            Text(
                stringResource(R.string.perspective_processing),
                modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
            )
        } else if (photo.automatic != null) {
            FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
                FilterChip(
                    selected = edits.useAutoCrop,
                    onClick = { update(edits.copy(useAutoCrop = true)) },
                    label = { Text(stringResource(R.string.perspective_corrected)) },
                    modifier = Modifier.testTag("editor_corrected"),
                )
                FilterChip(
                    selected = !edits.useAutoCrop,
                    onClick = { update(edits.copy(useAutoCrop = false)) },
                    label = { Text(stringResource(R.string.perspective_original)) },
                    modifier = Modifier.testTag("editor_original"),
                )
            }
        }

        Text(
            stringResource(R.string.editor_geometry),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.semantics { heading() },
        )
        Text(stringResource(R.string.rotation_value, edits.rotation))
        FlowRow(horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton(onClick = { update(edits.rotateClockwise()) }, modifier = Modifier.testTag("editor_rotate")) {
                Text(
                    text = stringResource(R.string.rotate_photo),
                )
            }
            OutlinedButton(onClick = { cropOpen.value = true }, modifier = Modifier.testTag("editor_crop")) {
                Text(
                    text = stringResource(R.string.crop_four_corners),
                )
            }
        }

        Text(
            stringResource(R.string.editor_tone),
            style = MaterialTheme.typography.titleSmall,
            modifier = Modifier.semantics { heading() },
        )
        ToneSlider(R.string.brightness, R.string.brightness_value, edits.brightness, "editor_brightness") {
            update(edits.copy(brightness = it))
        }
        ToneSlider(R.string.contrast, R.string.contrast_value, edits.contrast, "editor_contrast") {
            update(edits.copy(contrast = it))
        }

        // Restore keeps the choice between the straightened and the original photo, which is not
        // an adjustment.
        OutlinedButton(
            onClick = { update(PhotoEdits(useAutoCrop = edits.useAutoCrop)) },
            enabled = edits.hasAdjustments,
            modifier = Modifier.testTag("editor_restore"),
        ) {
            Text(
                text = stringResource(R.string.restore_photo),
            )
        }
    }
}

@Composable
private fun ToneSlider(label: Int, valueLabel: Int, value: Int, tag: String, onChange: (Int) -> Unit) {
    // Every stored change discards a generated PDF and writes the saved state, so a drag is stored
    // once it ends.
    var current by remember(value) { mutableFloatStateOf(value.toFloat()) }
    val name = stringResource(label)
    Text(stringResource(valueLabel, current.roundToInt()))
    // With steps = 199 there are 201 stops, one per whole value from -100 to 100.
    Slider(
        value = current,
        onValueChange = { current = it },
        onValueChangeFinished = { onChange(current.roundToInt()) },
        valueRange = -100f..100f,
        steps = 199,
        modifier = Modifier.fillMaxWidth().testTag(tag).semantics { contentDescription = name },
    )
}
