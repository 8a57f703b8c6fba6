/*
 * Shows a live preview of how two ID photos will sit on PDF pages. loadLayoutPhotos renders the
 * photos into bitmaps in the background and publishes Loading, then Ready or Unavailable.
 * PdfLayoutPreview combines that state with the page plans and paper choice. It draws either one
 * scaled sheet per page or a status message. LayoutSheet fits a single page plan into its canvas
 * and paints each image placement, so the order of the loaded bitmaps must match the image indexes
 * used by the plans.
 */
package com.brironex.idscan.pdf

import androidx.compose.foundation.Canvas
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.State
import androidx.compose.runtime.produceState
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.pluralStringResource
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.heading
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.unit.IntOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import com.brironex.idscan.R
import com.brironex.idscan.editor.EditablePhoto
import com.brironex.idscan.editor.PhotoRenderer
import com.brironex.idscan.ui.WorkIndicator
import com.brironex.idscan.ui.loadPreviewBitmap
import kotlin.math.roundToInt

/**
 * produceState is keyed on photos, so a new list restarts the producer and cancels any render
 * still running for the old list.
 */
@Composable
internal fun loadLayoutPhotos(photos: List<EditablePhoto>): State<LayoutPhotos> = produceState<LayoutPhotos>(
    initialValue = LayoutPhotos.Loading,
    photos,
) {
    // Resetting to Loading keeps a changed photo list from showing the previous list's bitmaps or
    // failure while the new render runs.
    value = LayoutPhotos.Loading
    // Any count other than exactly two ends as Unavailable without rendering anything.
    if (photos.size != 2) {
        value = LayoutPhotos.Unavailable
        return@produceState
    }

    // mapNotNull drops photos whose preview comes back null, so one failed render leaves a single
    // image and the next line reports Unavailable rather than a Ready list with shifted indexes.
    val images = photos.mapNotNull { photo ->
        loadPreviewBitmap { PhotoRenderer.renderForPdf(photo, 640) }
    }
    value = if (images.size == 2) LayoutPhotos.Ready(images) else LayoutPhotos.Unavailable
}

@Composable
internal fun PdfLayoutPreview(
    photos: LayoutPhotos,
    pages: List<PdfPagePlan>?,
    paper: PdfPaper,
) {
    val c = MaterialTheme.colorScheme
    Surface(
        modifier = Modifier.fillMaxWidth().testTag("pdf_layout_preview"),
        shape = RoundedCornerShape(24.dp),
        color = c.surfaceVariant,
    ) {
        Column(
            modifier = Modifier.padding(16.dp),
            verticalArrangement = Arrangement.spacedBy(8.dp),
        ) {
            Text(
                stringResource(R.string.pdf_live_preview),
                style = MaterialTheme.typography.titleMedium,
                modifier = Modifier.semantics { heading() },
            )
            // Sheets are drawn only when a plan list exists and both bitmaps are ready; every
            // other combination falls through to the status box below.
            if (pages != null && photos is LayoutPhotos.Ready) {
                Text(
                    stringResource(
                        R.string.pdf_preview_sheet_info,
                        stringResource(paper.label()),
                        pluralStringResource(R.plurals.pdf_pages, pages.size, pages.size),
                    ),
                    style = MaterialTheme.typography.bodySmall,
                    color = c.onSurfaceVariant,
                )
                Row(
                    modifier = Modifier.fillMaxWidth(),
                    horizontalArrangement = Arrangement.spacedBy(12.dp),
                    verticalAlignment = Alignment.Top,
                ) {
                    // Each page gets an equal share of the row width through weight, and index + 1
                    // makes the spoken label count pages from 1, e.g. "2 of 2".
                    pages.forEachIndexed { index, page ->
                        val label = stringResource(
                            R.string.pdf_current_page,
                            index + 1,
                            pages.size,
                        )
                        // All bitmaps are passed in because each placement picks its own bitmap by
                        // index.
                        LayoutSheet(
                            plan = page,
                            images = photos.images,
                            modifier = Modifier
                                .weight(1f)
                                .height(128.dp)
                                .semantics { contentDescription = label },
                        )
                    }
                }
            } else {
                // The fixed 92dp height keeps the card's size steady while switching between the
                // spinner and the messages.
                Box(
                    modifier = Modifier.fillMaxWidth().height(92.dp),
                    contentAlignment = Alignment.Center,
                ) {
                    // In this branch Ready can only mean pages is null, which is shown as the
                    // error-coloured no-space message.
                    when (photos) {
                        LayoutPhotos.Loading -> WorkIndicator()
                        // Covers both a photo count other than two and a failed render.
                        LayoutPhotos.Unavailable ->
                            Text(
                                stringResource(R.string.pdf_preview_failed),
                                style = MaterialTheme.typography.bodyMedium,
                            )
                        is LayoutPhotos.Ready ->
                            Text(
                                stringResource(R.string.pdf_no_space),
                                style = MaterialTheme.typography.bodyMedium,
                                color = c.error,
                            )
                    }
                }
            }
        }
    }
}

@Composable
private fun LayoutSheet(
    plan: PdfPagePlan,
    images: List<ImageBitmap>,
    modifier: Modifier,
) {
    val outline = MaterialTheme.colorScheme.outlineVariant
    // One scale factor and one page origin map plan coordinates to pixels, both for the sheet and
    // for every image placement. Placement sizes are clamped to at least 1 px so very small images
    // still get drawn.
    Canvas(modifier = modifier) {
        // The smaller ratio makes the whole page fit. For example, a 200x128 px canvas and a
        // 595x842 plan give min(0.336, 0.152) = 0.152, a sheet of about 90x128 px, and a left
        // offset of about 55 px.
        val sheetScale = minOf(
            size.width / plan.size.width,
            size.height / plan.size.height,
        )
        val pageWidth = (plan.size.width * sheetScale).toFloat()
        val pageHeight = (plan.size.height * sheetScale).toFloat()
        // Centring splits the leftover space evenly on both sides along the axis that did not
        // limit the scale.
        val pageLeft = (size.width - pageWidth) / 2f
        val pageTop = (size.height - pageHeight) / 2f
        // Offset outline rectangle drawn beneath the page as a shadow
        drawRect(
            color = outline,
            topLeft = Offset(pageLeft + 2.dp.toPx(), pageTop + 2.dp.toPx()),
            size = Size(pageWidth, pageHeight),
        )
        // The white page is drawn after the shadow, so only the 2dp offset strip of the outline
        // stays visible on the right and bottom edges.
        drawRect(
            color = Color.White,
            topLeft = Offset(pageLeft, pageTop),
            size = Size(pageWidth, pageHeight),
        )
        // placement.image indexes the Ready bitmaps in photo order, so it must be 0 or 1.
        plan.images.forEach { placement ->
            drawImage(
                image = images[placement.image],
                dstOffset = IntOffset(
                    (pageLeft + placement.x * sheetScale).roundToInt(),
                    (pageTop + placement.y * sheetScale).roundToInt(),
                ),
                dstSize = IntSize(
                    (placement.size.width * sheetScale).roundToInt().coerceAtLeast(1),
                    (placement.size.height * sheetScale).roundToInt().coerceAtLeast(1),
                ),
            )
        }
    }
}
