package com.brironex.idscan.pdf

import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.horizontalScroll
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.FlowRow
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.rememberScrollState
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Text
import androidx.compose.material3.TextButton
import androidx.compose.runtime.Composable
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.saveable.rememberSaveable
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ImageBitmap
import androidx.compose.ui.platform.testTag
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.clearAndSetSemantics
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.unit.dp
import com.brironex.idscan.R
import com.brironex.idscan.ui.WorkIndicator
import com.brironex.idscan.ui.loadPreviewBitmap
import java.io.IOException
import java.util.concurrent.CancellationException
import kotlin.math.roundToInt

/**
 * Load state of one page; private, so only this file sees it.
 */
private sealed interface PageImage {
    data object Loading : PageImage
    data object Error : PageImage
    data class Ready(val bitmap: ImageBitmap) : PageImage
}

@Composable
fun PdfPager(result: PdfResult) {
    var page by rememberSaveable { mutableIntStateOf(0) }
    val index = page.coerceIn(0, (result.pages - 1).coerceAtLeast(0))
    // Zoom runs from 100% to 400% in steps of 50%, as in the photo editor.
    var zoom by rememberSaveable { mutableFloatStateOf(1f) }
    var attempt by remember { mutableIntStateOf(0) }
    val image by produceState<PageImage>(PageImage.Loading, result.file, index, attempt) {
        value = PageImage.Loading
        value = try {
            loadPreviewBitmap { renderPdfPage(result.file, index) }?.let { PageImage.Ready(it) } ?: PageImage.Error
        } catch (exception: CancellationException) {
            throw exception
        } catch (_: IOException) {
            PageImage.Error
        } catch (_: RuntimeException) {
            PageImage.Error
        }
    }
    Column(verticalArrangement = Arrangement.spacedBy(8.dp)) {
        BoxWithConstraints(
            Modifier.fillMaxWidth().background(MaterialTheme.colorScheme.surfaceVariant),
            contentAlignment = Alignment.Center,
        ) {
            val width = maxWidth * zoom
            when (val current = image) {
                // Zooming widens the page; the row scrolls sideways and the screen scrolls down.
                is PageImage.Ready -> Box(Modifier.fillMaxWidth().horizontalScroll(rememberScrollState())) {
                    Image(
                        current.bitmap,
                        contentDescription = stringResource(R.string.pdf_page_image_description, index + 1, result.pages),
                        modifier = Modifier
                            .width(width)
                            .aspectRatio(current.bitmap.width.toFloat() / current.bitmap.height)
                            .background(Color.White)
                            .testTag("pdf_page"),
                    )
                }
                PageImage.Loading -> Box(Modifier.fillMaxWidth().aspectRatio(0.7f), contentAlignment = Alignment.Center) {
                    WorkIndicator()
                }
                PageImage.Error -> Box(Modifier.fillMaxWidth().aspectRatio(0.7f), contentAlignment = Alignment.Center) {
                    OutlinedButton({ attempt++ }, Modifier.testTag("pdf_page_retry")) {
                        Text(text = stringResource(id = R.string.pdf_retry))
                    }
                }
            }
        }
        FlowRow(
            horizontalArrangement = Arrangement.spacedBy(8.dp),
            itemVerticalAlignment = Alignment.CenterVertically,
        ) {
            OutlinedButton({ page = index - 1 }, Modifier.testTag("pdf_previous"), enabled = index > 0) {
                Text(text = stringResource(id = R.string.pdf_previous))
            }
            Text(stringResource(R.string.pdf_current_page, index + 1, result.pages))
            OutlinedButton({ page = index + 1 }, Modifier.testTag("pdf_next"), enabled = index < result.pages - 1) {
                Text(text = stringResource(id = R.string.pdf_next))
            }
        }
        Row(verticalAlignment = Alignment.CenterVertically, horizontalArrangement = Arrangement.spacedBy(8.dp)) {
            OutlinedButton({ zoom -= 0.5f }, Modifier.testTag("pdf_zoom_out"), enabled = zoom > 1f) {
                val description = stringResource(id = R.string.zoom_out)
                Text(text = "\u2212",
                    modifier = Modifier.clearAndSetSemantics {
                        contentDescription = description
                    })
            }
            Text(stringResource(R.string.zoom_level, (zoom * 100).roundToInt()))
            OutlinedButton({ zoom += 0.5f }, Modifier.testTag("pdf_zoom_in"), enabled = zoom < 4f) {
                // A bare "+" would be read aloud literally; clearAndSetSemantics drops it and exposes
                // only the localized zoom-in description.
                val description = stringResource(id = R.string.zoom_in)
                Text(text = "+",
                    modifier = Modifier.clearAndSetSemantics {
                        contentDescription = description
                    })
            }
            TextButton({ zoom = 1f }, Modifier.testTag("pdf_zoom_reset"), enabled = zoom != 1f) {
                Text(stringResource(R.string.zoom_reset))
            }
        }
    }
}
