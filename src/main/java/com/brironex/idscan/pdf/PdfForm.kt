/*
 * Builds the Compose screen where the user sets up a PDF from edited photos and then starts or
 * views its generation. PdfForm reads everything from a PdfSession: the current options, the busy
 * flag, the error and the result. It measures the photos and tries to plan a page layout, which
 * drives both the preview and whether the generate button is enabled. Each option control reports
 * a new PdfOptions value through onChange instead of changing state itself, so the caller must
 * pass the updated session back in for the screen to change. The label extensions map enum values
 * to string resource ids for the chip rows.
 */
package com.brironex.idscan.pdf

import androidx.compose.animation.AnimatedVisibility
import androidx.compose.animation.EnterTransition
import androidx.compose.animation.ExitTransition
import androidx.compose.animation.expandVertically
import androidx.compose.animation.shrinkVertically
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.rememberScrollState
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.selection.toggleable
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.KeyboardOptions
import androidx.compose.foundation.verticalScroll
import androidx.compose.material3.Button
import androidx.compose.material3.Checkbox
import androidx.compose.material3.FilterChip
import androidx.compose.material3.HorizontalDivider
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedTextField
import androidx.compose.material3.Slider
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.rotate
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.LiveRegionMode
import androidx.compose.ui.semantics.Role
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.liveRegion
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.semantics.stateDescription
import androidx.compose.ui.text.input.ImeAction
import androidx.compose.ui.unit.dp
import com.brironex.idscan.R
import com.brironex.idscan.editor.EditablePhoto
import com.brironex.idscan.ui.LocalReducedMotion
import com.brironex.idscan.ui.BrironexIcon
import com.brironex.idscan.ui.WorkIndicator
import kotlin.math.roundToInt

/**
 * Recomputes validity, layout plan and button state from its inputs on every recomposition; the
 * only state it keeps itself is whether the advanced section is open.
 */
@Composable
fun PdfForm(
    session: PdfSession,
    photos: List<EditablePhoto>,
    onChange: (PdfOptions) -> Unit,
    onGenerate: () -> Unit,
) {
    val options = session.options
    // Every control is disabled while a generation runs, so the options cannot change under a PDF
    // that is being built.
    val enabled = !session.busy
    // A null from pdfFileName marks the name as unusable; this flag feeds only the button's
    // enabled state, while the field shows its own error.
    val nameValid = pdfFileName(options.fileName) != null
    // Read through delegation, so this composable recomposes when the photo loading reaches a new
    // state.
    val layout by loadLayoutPhotos(photos)
    // Null both while the photos are not Ready and when planning throws PdfLayoutException; the
    // plan is not remembered, so it is recalculated on each recomposition.
    val planned = (layout as? LayoutPhotos.Ready)?.let { ready ->
        try {
            PdfLayout.plan(options, ready.dimensions)
        } catch (e: PdfLayoutException) {
            null
        }
    }
    // Saveable, so the section stays open or closed across configuration changes; it is purely
    // view state and never enters PdfOptions.
    var showAdvanced by rememberSaveable { mutableStateOf(false) }
    BoxWithConstraints(Modifier.fillMaxSize()) {
        // Tall screens pin the preview above the scrolling form.
        val compactHeight = maxHeight < 480.dp
        Column(
            modifier = Modifier.fillMaxSize(),
            verticalArrangement = Arrangement.spacedBy(12.dp),
        ) {
            // Exactly one of this branch and the compact branch below shows the preview, never
            // both.
            if (!compactHeight) {
                PdfLayoutPreview(layout, planned, options.paper)
            }
            // weight(1f) gives the scrolling column only the height left after the preview, which
            // keeps the button below it on screen at all times.
            Column(
                modifier = Modifier
                    .weight(1f)
                    .fillMaxWidth()
                    .verticalScroll(rememberScrollState())
                    .padding(bottom = 8.dp),
                verticalArrangement = Arrangement.spacedBy(12.dp),
            ) {
                if (compactHeight) {
                    PdfLayoutPreview(layout, planned, options.paper)
                }
                PdfSection(R.string.pdf_file) {
                    PdfNameField(options.fileName, "pdf_filename", enabled) {
                        onChange(options.copy(fileName = it))
                    }
                }
                PdfSection(R.string.pdf_layout) {
                    PdfChoices(
                        R.string.pdf_template,
                        PdfTemplate.entries,
                        options.template,
                        enabled,
                        PdfTemplate::label,
                        "pdf_template",
                    ) { onChange(options.withTemplate(it)) }
                    PdfChoices(
                        R.string.pdf_paper,
                        PdfPaper.entries,
                        options.paper,
                        enabled,
                        PdfPaper::label,
                        "pdf_paper",
                    ) { onChange(options.copy(paper = it)) }
                    PdfChoices(
                        R.string.pdf_orientation,
                        PdfOrientation.entries,
                        options.orientation,
                        enabled,
                        PdfOrientation::label,
                        "pdf_orientation",
                    ) { onChange(options.copy(orientation = it)) }
                    // Document size is offered only for the ActualSize template; for other
                    // templates the stored value stays as it was but is not shown.
                    if (options.template == PdfTemplate.ActualSize) {
                        PdfChoices(
                            R.string.pdf_document_type,
                            PdfDocumentSize.entries,
                            options.documentSize,
                            enabled,
                            PdfDocumentSize::label,
                            "pdf_document",
                        ) { onChange(options.copy(documentSize = it)) }
                    }
                }
                PdfAdvancedSection(
                    expanded = showAdvanced,
                    toggle = { showAdvanced = !showAdvanced },
                    options = options,
                    enabled = enabled,
                    onChange = onChange,
                )
                // The error is a string resource id; the polite live region makes screen readers
                // announce it when it appears without interrupting.
                session.error?.let { error ->
                    Text(
                        text = stringResource(error),
                        modifier = Modifier.semantics { liveRegion = LiveRegionMode.Polite },
                        color = MaterialTheme.colorScheme.error,
                    )
                }
            }
            // Only a loaded layout that cannot be planned blocks generation.
            val layoutOk = !(layout is LayoutPhotos.Ready && planned == null)
            // When a finished result is present, the same button and the same onGenerate callback
            // serve to view it, with a different label and test tag.
            val hasPreview = session.result != null && !session.busy && session.error == null
            Button(
                onClick = onGenerate,
                enabled = enabled && nameValid && layoutOk,
                modifier = Modifier
                    .fillMaxWidth()
                    .heightIn(min = 52.dp)
                    .testTag(if (hasPreview) "show_pdf_preview" else "generate_pdf"),
            ) {
                // The spinner replaces the PDF icon only while busy, so the button keeps its size.
                if (session.busy) {
                    WorkIndicator(Modifier.size(18.dp), strokeWidth = 2.dp)
                } else {
                    BrironexIcon(R.drawable.ic_pdf)
                }
                Text(
                    stringResource(
                        when {
                            session.busy -> R.string.pdf_generating
                            hasPreview -> R.string.pdf_view_preview
                            else -> R.string.generate_pdf
                        },
                    ),
                    modifier = Modifier.padding(start = 8.dp),
                )
            }
        }
    }
}

/**
 * Validity is derived from the text on each call, so the error state and the supporting text
 * always match the current name; input is cut before it reaches the caller.
 */
@Composable
fun PdfNameField(
    name: String,
    tag: String,
    enabled: Boolean = true,
    onChange: (String) -> Unit,
) {
    val valid = pdfFileName(name) != null
    OutlinedTextField(
        value = name,
        onValueChange = { onChange(it.take(100)) },
        modifier = Modifier
            .fillMaxWidth()
            .testTag(tag),
        label = { Text(stringResource(R.string.pdf_file)) },
        singleLine = true,
        enabled = enabled,
        isError = !valid,
        keyboardOptions = KeyboardOptions(imeAction = ImeAction.Done),
        supportingText = {
            Text(
                stringResource(
                    if (valid) R.string.pdf_filename_hint else R.string.pdf_invalid_name,
                ),
            )
        },
    )
}

/**
 * Wraps a titled group of controls in a rounded card; content is placed in the same column as the
 * title and shares its 10dp spacing.
 */
@Composable
private fun PdfSection(
    title: Int,
    content: @Composable () -> Unit,
) {
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column(
            modifier = Modifier.padding(14.dp),
            verticalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            Text(stringResource(title), style = MaterialTheme.typography.titleLarge)
            content()
        }
    }
}

/**
 * A card whose header surface flips the expanded flag owned by the caller, with the options body
 * shown or hidden beneath it.
 */
@Composable
private fun PdfAdvancedSection(
    expanded: Boolean,
    toggle: () -> Unit,
    options: PdfOptions,
    enabled: Boolean,
    onChange: (PdfOptions) -> Unit,
) {
    val reducedMotion = LocalReducedMotion.current
    // Exposed as the header's state description so accessibility services report whether the
    // section is open.
    val state = stringResource(
        if (expanded) R.string.pdf_advanced_expanded else R.string.pdf_advanced_collapsed,
    )
    Surface(
        modifier = Modifier.fillMaxWidth(),
        shape = RoundedCornerShape(20.dp),
        color = MaterialTheme.colorScheme.surface,
    ) {
        Column {
            Surface(
                onClick = toggle,
                modifier = Modifier
                    .fillMaxWidth()
                    .testTag("pdf_advanced")
                    .semantics { stateDescription = state },
                color = if (expanded) {
                    MaterialTheme.colorScheme.primaryContainer
                } else {
                    MaterialTheme.colorScheme.surfaceVariant
                },
            ) {
                Row(
                    modifier = Modifier
                        .fillMaxWidth()
                        .heightIn(min = 56.dp)
                        .padding(horizontal = 16.dp, vertical = 10.dp),
                    verticalAlignment = Alignment.CenterVertically,
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                ) {
                    Text(
                        stringResource(R.string.pdf_advanced),
                        modifier = Modifier.weight(1f),
                        style = MaterialTheme.typography.titleMedium,
                    )
                    BrironexIcon(
                        R.drawable.ic_expand,
                        Modifier.rotate(if (expanded) 180f else 0f),
                    )
                }
            }
            // With reduced motion the body appears and disappears at once; otherwise it grows and
            // shrinks from the top edge under the header.
            AnimatedVisibility(
                visible = expanded,
                enter = if (reducedMotion) EnterTransition.None else expandVertically(expandFrom = Alignment.Top),
                exit = if (reducedMotion) ExitTransition.None else shrinkVertically(shrinkTowards = Alignment.Top),
            ) {
                Column(
                    modifier = Modifier.padding(16.dp),
                    verticalArrangement = Arrangement.spacedBy(10.dp),
                ) {
                    PdfAdvancedOptions(options, enabled, onChange)
                }
            }
        }
    }
}

/**
 * Emits its controls straight into the caller's column; which controls appear depends on the
 * selected template.
 */
@Composable
private fun PdfAdvancedOptions(
    options: PdfOptions,
    enabled: Boolean,
    onChange: (PdfOptions) -> Unit,
) {
    DistanceSlider(R.string.pdf_margin, options.marginMm, enabled, "pdf_margin") {
        onChange(options.copy(marginMm = it))
    }
    // The gap slider is shown for every template except SeparatePages.
    if (options.template != PdfTemplate.SeparatePages) {
        DistanceSlider(R.string.pdf_gap, options.gapMm, enabled, "pdf_gap") {
            onChange(options.copy(gapMm = it))
        }
    }
    if (options.template == PdfTemplate.ActualSize) {
        HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
        Text(
            stringResource(R.string.pdf_actual_size_hint),
            style = MaterialTheme.typography.bodySmall,
        )
        // The whole row handles the toggle with the checkbox role, giving a 48dp minimum touch
        // target that covers the label too.
        Row(
            modifier = Modifier
                .fillMaxWidth()
                .heightIn(min = 48.dp)
                .toggleable(
                    value = options.printAt100,
                    enabled = enabled,
                    role = Role.Checkbox,
                    onValueChange = { onChange(options.copy(printAt100 = it)) },
                ),
            verticalAlignment = Alignment.CenterVertically,
            horizontalArrangement = Arrangement.spacedBy(10.dp),
        ) {
            // A null change callback leaves the row as the only click handler, so a tap is not
            // handled twice.
            Checkbox(options.printAt100, null, enabled = enabled)
            Text(stringResource(R.string.pdf_print_at_100))
        }
    }
    HorizontalDivider(color = MaterialTheme.colorScheme.outlineVariant)
    Text(
        stringResource(R.string.pdf_image_output),
        style = MaterialTheme.typography.titleMedium,
    )
    PdfChoices(
        R.string.pdf_quality,
        PdfQuality.entries,
        options.quality,
        enabled,
        PdfQuality::label,
        "pdf_quality",
    ) { onChange(options.copy(quality = it)) }
    PdfChoices(
        R.string.pdf_compression,
        PdfCompression.entries,
        options.compression,
        enabled,
        PdfCompression::label,
        "pdf_compression",
    ) { onChange(options.copy(compression = it)) }
    Text(stringResource(R.string.pdf_quality_hint), style = MaterialTheme.typography.bodySmall)
}

/**
 * Shows a titled row of single-choice chips, one per entry, marking the entry equal to current as
 * selected and passing a tapped entry to choose. Each chip is tagged with the tag and the enum
 * name, for example "pdf_paper_A4" for tag "pdf_paper".
 */
@Composable
fun <T : Enum<T>> PdfChoices(
    title: Int,
    entries: List<T>,
    current: T,
    enabled: Boolean,
    label: (T) -> Int,
    tag: String,
    choose: (T) -> Unit,
) {
    Text(stringResource(title), style = MaterialTheme.typography.titleSmall)
    // FlowRow wraps chips onto new lines when they do not fit the width.
    FlowRow(horizontalArrangement = Arrangement.spacedBy(6.dp)) {
        entries.forEach { option ->
            FilterChip(
                selected = option == current,
                onClick = { choose(option) },
                enabled = enabled,
                label = { Text(stringResource(label(option))) },
                modifier = Modifier.testTag("${tag}_${option.name}"),
            )
        }
    }
}

/**
 * Edits a whole-millimetre distance from 0 to PdfOptions.MaxDistanceMm, showing the name and
 * current value above the slider.
 */
@Composable
private fun DistanceSlider(
    label: Int,
    mm: Int,
    enabled: Boolean,
    tag: String,
    onChange: (Int) -> Unit,
) {
    val name = stringResource(label)
    Column {
        Text(
            stringResource(R.string.pdf_measure, name, mm),
            style = MaterialTheme.typography.titleSmall,
        )
        Slider(
            value = mm.toFloat(),
            onValueChange = { onChange(it.roundToInt()) },
            modifier = Modifier
                .fillMaxWidth()
                .testTag(tag)
                .semantics { contentDescription = name },
            enabled = enabled,
            valueRange = 0f..PdfOptions.MaxDistanceMm.toFloat(),
            steps = PdfOptions.MaxDistanceMm - 1,
        )
    }
}

/**
 * Each label mapping is an exhaustive when over its enum, so adding an entry will not compile
 * until it gets a string.
 */
fun PdfTemplate.label(): Int =
    when (this) {
        PdfTemplate.Classic -> R.string.pdf_classic
        PdfTemplate.Horizontal -> R.string.pdf_horizontal
        PdfTemplate.Compact -> R.string.pdf_compact
        PdfTemplate.SeparatePages -> R.string.pdf_separate
        PdfTemplate.ActualSize -> R.string.pdf_actual_size
    }

fun PdfPaper.label(): Int =
    when (this) {
        PdfPaper.A4 -> R.string.pdf_a4
        PdfPaper.A5 -> R.string.pdf_a5
        PdfPaper.Letter -> R.string.pdf_letter
    }

/**
 * Private along with the document size mapping below; the return type is inferred as a resource id
 * Int.
 */
private fun PdfOrientation.label() =
    when (this) {
        PdfOrientation.Portrait -> R.string.pdf_portrait
        PdfOrientation.Landscape -> R.string.pdf_landscape
    }

private fun PdfDocumentSize.label() =
    when (this) {
        PdfDocumentSize.Id1 -> R.string.pdf_id1
        PdfDocumentSize.Id2 -> R.string.pdf_id2
        PdfDocumentSize.Id3 -> R.string.pdf_id3
    }

/**
 * The quality and compression labels are public like the template and paper labels, while only the
 * orientation and document size labels are private to this file.
 */
fun PdfQuality.label(): Int =
    when (this) {
        PdfQuality.Light -> R.string.pdf_light
        PdfQuality.Balanced -> R.string.pdf_balanced
        PdfQuality.Maximum -> R.string.pdf_maximum
    }

fun PdfCompression.label(): Int =
    when (this) {
        PdfCompression.High -> R.string.pdf_compress_high
        PdfCompression.Standard -> R.string.pdf_compress_standard
        PdfCompression.Low -> R.string.pdf_compress_low
    }
