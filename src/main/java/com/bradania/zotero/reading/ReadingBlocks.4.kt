package com.bradania.zotero.reading

import android.graphics.Bitmap
import androidx.compose.foundation.Image
import androidx.compose.foundation.border
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.zotero.R
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.help.HintAnchor
import com.bradania.zotero.help.HintId
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.CancellationException

/** A figure or table: the rendered image, or a placeholder while none is available, followed by its caption. */
@Composable
private fun FigureBlock(
    item: ReadingItem,
    scale: Float,
    env: ReadingRowEnv,
    modifier: Modifier,
    source: SourceBlock,
    annotations: List<StoredHighlight>,
    typeface: ReadingTypeface,
) {
    val fontFamily = typeface.fontFamily
    val ink = env.ink
    val textRegistry = env.textRegistry
    Column(modifier = modifier.padding(bottom = 36.dp)) {
        // The bitmap and region are keyed on item.id, so a row reused for another item starts
        // again from the placeholder.
        var image by remember(item.id) { mutableStateOf<Bitmap?>(null) }
        var region by remember(item.id) { mutableStateOf<ReadingPdfBox?>(null) }
        // The effect restarts whenever item.id changes. Cancellation is rethrown so that a
        // superseded or disposed load stops instead of being swallowed as a render failure.
        LaunchedEffect(item.id) {
            // A figure that cannot render falls back to the placeholder instead of failing.
            image = try { env.figures.image(item.sourcePage, item.shownCaption) } catch (e: CancellationException) { throw e } catch (t: Throwable) { null }
            region = env.figures.imageBox(item)
        }
        val displayImage = image
        // Stored annotations that fall inside this figure's region.
        val areaMarks = remember(item, region, annotations) {
            readingAreaMarks(item, region, annotations)
        }
        val onAction = env.figures.onFigureAction
        // Long press opens the card menu, anchored at the press point.
        var menuOpen by remember(item.id) { mutableStateOf(false) }
        var pressAt by remember(item.id) { mutableStateOf(Offset.Zero) }
        // This is the Box's full height, not the image's width. It is used only to shift the menu
        // offset upward.
        var imageHeight by remember(item.id) { mutableIntStateOf(0) }
        // A null callback leaves the image clickable without a long press and makes the
        // placeholder skip combinedClickable entirely.
        val onLongClick: (() -> Unit)? = if (onAction == null) null else ({ menuOpen = true })
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { size -> imageHeight = size.height }
                .pointerInput(item.id) {
                    awaitPointerEventScope {
                        while (true) {
                            // requireUnconsumed = false lets this outer Box see presses that the
                            // inner clickable has already consumed. The loop only reads positions
                            // and never consumes, so taps and long presses still reach the image
                            // or placeholder.
                            awaitFirstDown(requireUnconsumed = false).also { down ->
                                // Remembered so the card menu opens where the finger went down.
                                pressAt = down.position
                            }
                            // Waiting for the up (or a cancel) records one position per gesture,
                            // so pressAt holds the latest down until the next press starts.
                            waitForUpOrCancellation()
                        }
                    }
                },
        ) {
            if (onAction != null) {
                val density = LocalDensity.current
                // The y offset subtracts the Box height. A press 120 px down a 400 px tall Box
                // gives −280 px, which is measured up from the Box's bottom edge.
                FigureCardMenu(
                    menuOpen,
                    item.type == "table",
                    with(density) { DpOffset(pressAt.x.toDp(), (pressAt.y - imageHeight).toDp()) },
                    { menuOpen = false },
                    { action ->
                        menuOpen = false
                        onAction(item, action)
                    },
                )
            }
            if (displayImage != null) {
                // This holds the Surface's full measured size. The ink geometry lambda reads it
                // when it is invoked, so ink always sees the latest size and region.
                val imageWidth = remember { mutableStateOf(IntSize.Zero) }
                // Tapping hands the viewer the bitmap's own pixel size, not the size it is laid
                // out at on screen.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
                        .clip(RoundedCornerShape(12.dp))
                        // Tap opens the full image; long press opens the card menu.
                        .combinedClickable(
                            onClick = {
                                env.pageImage.open(
                                    ReadingPageImage.Viewed(
                                        image = displayImage, page = item.sourcePage,
                                        size = IntSize(displayImage.width, displayImage.height),
                                        ink = env.ink,
                                    ),
                                )
                            },
                            onLongClick = onLongClick,
                        )
                        .onSizeChanged { imageWidth.value = it }
                        .onPlaced { textRegistry?.figureImagePlaced(item.id, it) }
                        .readingInk(ink = ink, input = env.input, item = item, geometryProvider = { InkGeometry(imageWidth.value, region) }),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    Image(
                        bitmap = displayImage.asImageBitmap(),
                        contentDescription = item.captionText,
                        modifier = Modifier.fillMaxWidth().readingAreaMarks(areaMarks),
                        contentScale = ContentScale.FillWidth,
                    )
                }
            } else {
                // Fixed-height placeholder; long press still opens the card menu when one is available.
                val placeholderContainer = Modifier
                    .fillMaxWidth()
                    .height(180.dp)
                    .onPlaced { textRegistry?.figureImagePlaced(item.id, it) }
                    .then(
                        if (onLongClick == null) Modifier
                        else Modifier.clip(RoundedCornerShape(12.dp))
                            .combinedClickable(onClick = {}, onLongClick = onLongClick),
                    )
                Surface(
                    modifier = placeholderContainer,
                    shape = RoundedCornerShape(12.dp), color = MaterialTheme.colorScheme.surfaceVariant,
                ) {
                    Column(
                        modifier = Modifier.padding(28.dp),
                        horizontalAlignment = Alignment.CenterHorizontally,
                        verticalArrangement = Arrangement.Center,
                    ) {
                        Icon(
                            if (item.type == "table") Icons.Outlined.TableChart else Icons.Outlined.Image,
                            null, modifier = Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        Text(
                            stringResource(if (item.type == "table") R.string.reading_table_placeholder else R.string.reading_figure_placeholder, item.sourcePage),
                            modifier = Modifier.padding(top = 8.dp), fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        val onOpenInPdf = env.onOpenInPdf
                        // The open-in-PDF shortcut shows only on the placeholder, and only when a
                        // handler is provided.
                        if (onOpenInPdf != null) {
                            OpenInPdfButton(
                                env,
                                modifier = Modifier.padding(top = 10.dp),
                                onClick = { onOpenInPdf.invoke(item) },
                            )
                        }
                    }
                }
            }
            // Pin button in the top corner, on the side that suits the user's handedness.
            val onPin = env.figures.onPin
            // The pin button is drawn after the image or placeholder, so it sits on top of it
            // inside the Box.
            if (onPin != null) {
                Surface(
                    modifier = Modifier.align(
                        if (AppPrefs.leftHanded) Alignment.TopStart else Alignment.TopEnd,
                    ).padding(8.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                    shadowElevation = 2.dp, tonalElevation = 2.dp,
                ) {
                    // The figures hint is anchored to the pin button, so it appears only when
                    // pinning is available.
                    HintAnchor(HintId.READING_MODE_FIGURES, enabled = true) {
                        IconButton(onClick = { onPin(item) }, modifier = Modifier.size(36.dp)) {
                            Icon(
                                Icons.Outlined.PushPin,
                                contentDescription = stringResource(R.string.pin_to_panel),
                                tint = MaterialTheme.colorScheme.primary, modifier = Modifier.size(20.dp),
                            )
                        }
                    }
                }
            }
        }
        // Caption below the figure, centered and sized with the reading scale.
        item.shownCaption?.let { caption ->
            MarkableText(
                item, env, source, annotations, null, emptyList(), null, emptyList(),
                (15f * scale).sp, (18f * scale).sp,
                Modifier
                    .fillMaxWidth()
                    .padding(start = 4.dp, top = 12.dp, end = 4.dp)
                    .onPlaced { textRegistry?.captionPlaced(item.id, it) },
                caption, true,
                fontFamily = fontFamily,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                textAlign = TextAlign.Center,
                scripts = item.shownCaptionScripts,
            )
        }
    }
}
