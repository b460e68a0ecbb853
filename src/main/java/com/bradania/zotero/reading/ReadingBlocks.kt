/*
 * Renders one row of the reading column from a ReadingItem, choosing the layout by its type
 * string: heading, figure or table, page image, equation, reference entry, or body paragraph for
 * any other type. Every text path except the equation fallback goes through MarkableText.
 * MarkableText builds one AnnotatedString that layers script styles, link styles, stored
 * highlights, the spoken-range tint and search hits, and it routes taps by character offset to a
 * link, a highlight or a blank-tap callback. Figures, page images and equations load their bitmaps
 * in a LaunchedEffect keyed by the item id through env.figures. The ink layer reads geometry
 * lambdas that fetch measured sizes and page boxes from remembered state when called. The text
 * layout is kept in state by onTextLayout, so drawing, tap handling and ink all read the same
 * layout.
 */
package com.bradania.zotero.reading

import android.graphics.Bitmap
import android.graphics.RectF
import androidx.compose.foundation.Image
import androidx.compose.foundation.background
import androidx.compose.foundation.border
import androidx.compose.foundation.clickable
import androidx.compose.foundation.combinedClickable
import androidx.compose.foundation.gestures.awaitFirstDown
import androidx.compose.foundation.gestures.detectTapGestures
import androidx.compose.foundation.gestures.waitForUpOrCancellation
import androidx.compose.foundation.layout.Arrangement
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.Column
import androidx.compose.foundation.layout.ColumnScope
import androidx.compose.foundation.layout.PaddingValues
import androidx.compose.foundation.layout.Row
import androidx.compose.foundation.layout.aspectRatio
import androidx.compose.foundation.layout.fillMaxSize
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.height
import androidx.compose.foundation.layout.heightIn
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.size
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.foundation.shape.RoundedCornerShape
import androidx.compose.foundation.text.InlineTextContent
import androidx.compose.material.icons.Icons
import androidx.compose.material.icons.automirrored.outlined.OpenInNew
import androidx.compose.material.icons.outlined.ContentCopy
import androidx.compose.material.icons.outlined.Image
import androidx.compose.material.icons.outlined.PushPin
import androidx.compose.material.icons.outlined.TableChart
import androidx.compose.material3.DropdownMenu
import androidx.compose.material3.DropdownMenuItem
import androidx.compose.material3.Icon
import androidx.compose.material3.IconButton
import androidx.compose.material3.LocalTextStyle
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.OutlinedButton
import androidx.compose.material3.Surface
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.MutableFloatState
import androidx.compose.runtime.MutableIntState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.ProduceStateScope
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableFloatStateOf
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.produceState
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberUpdatedState
import androidx.compose.runtime.setValue
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.draw.clip
import androidx.compose.ui.draw.drawBehind
import androidx.compose.ui.draw.drawWithContent
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.geometry.Size
import androidx.compose.ui.graphics.Color
import androidx.compose.ui.graphics.ColorFilter
import androidx.compose.ui.graphics.asImageBitmap
import androidx.compose.ui.graphics.drawscope.ContentDrawScope
import androidx.compose.ui.graphics.graphicsLayer
import androidx.compose.ui.input.pointer.pointerInput
import androidx.compose.ui.layout.ContentScale
import androidx.compose.ui.layout.onPlaced
import androidx.compose.ui.layout.onSizeChanged
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.text.AnnotatedString
import androidx.compose.ui.text.Placeholder
import androidx.compose.ui.text.PlaceholderVerticalAlign
import androidx.compose.ui.text.SpanStyle
import androidx.compose.ui.text.TextLayoutResult
import androidx.compose.ui.text.buildAnnotatedString
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.text.font.FontWeight
import androidx.compose.ui.text.style.TextAlign
import androidx.compose.ui.text.style.TextDecoration
import androidx.compose.ui.text.style.TextIndent
import androidx.compose.ui.unit.Density
import androidx.compose.ui.unit.DpOffset
import androidx.compose.ui.unit.IntSize
import androidx.compose.ui.unit.TextUnit
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.zotero.R
import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.help.HintAnchor
import com.bradania.zotero.help.HintId
import com.bradania.zotero.reader.ReadingFigureAction
import com.bradania.zotero.reading.citation.ReadingInlineLink
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.HorizontalDivider
import kotlin.ranges.IntRange
import kotlin.ranges.coerceIn
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// Body text size and extra leading, scaled by the reader's text scale.
const val BODY_SIZE = 18f
/**
 * The extra leading is multiplied by the line-spacing factor and added to BODY_SIZE for the body
 * line height; with a factor of 1 and scale 1 a body line is 18 + 11 = 29 sp.
 */
const val BODY_EXTRA_LEADING = 11f
/**
 * This is the bottom padding in dp, times the scale, under a body paragraph that does not continue
 * into the next item; at scale 1.2 it is 31.2 dp.
 */
const val PARAGRAPH_GAP = 26f
/**
 * Applied as a span background over spokenRange in MarkableText, so it is painted behind the
 * glyphs rather than over them.
 */
val ReadAloudTint = Color(0x807DBEFF)

/**
 * The when has no else branch, so it compiles only while it covers every ReadingTypeface value; a
 * new value needs a branch here.
 */
val ReadingTypeface.fontFamily: FontFamily
    get() = when (this) {
        ReadingTypeface.STANDARD -> FontFamily.Default
        ReadingTypeface.SERIF -> FontFamily.Serif
    }

// Highlight colours for the current search hit and the other hits.
private val SEARCH_CURRENT = Color(0xFFFF7A00).copy(alpha = .35f)
/**
 * addSearchStyles uses this for every hit except the current one. Both search colours use alpha
 * 0.35, the same as filled highlights.
 */
private val SEARCH_HIT = Color(0xFFFFD60A).copy(alpha = .35f)

/**
 * Only heading and body rows receive spokenRange. Only body rows draw the bookmark tab. Only
 * reference and body rows use lineSpacing, and equations and page images ignore the typeface.
 */
@Composable
internal fun ReadingBlockView(
    item: ReadingItem,
    scale: Float,
    env: ReadingRowEnv,
    modifier: Modifier,
    source: SourceBlock?,
    annotations: List<StoredHighlight>,
    selection: ReadingRowSelection?,
    searchHits: List<ReadingSearch.Hit>,
    currentSearchHit: ReadingSearch.Hit?,
    bookmarked: Boolean,
    links: List<ReadingInlineLink>,
    typeface: ReadingTypeface = ReadingTypeface.STANDARD,
    lineSpacing: ReadingLineSpacing = ReadingLineSpacing.STANDARD,
    // The part of the text currently being read aloud, if any.
    spokenRange: IntRange? = null,
    // A reference row that continues an entry from above draws no margin bar.
    restOfEntryAbove: Boolean = false,
) {
    val fontFamily = typeface.fontFamily
    // The type is matched as a plain string, so any unrecognised type, including ordinary
    // paragraphs, falls through to the body branch.
    when (item.type) {
        "heading" -> HeadingBlock(
            item, scale, env, modifier, source, annotations, selection,
            searchHits, currentSearchHit, links, typeface, spokenRange,
        )

        "figure", "table" -> FigureBlock(item, scale, env, modifier, source, annotations, typeface)
        "pageImage" -> PageImageBlock(item, env, modifier)
        "equation" -> EquationBlock(item, scale, env, modifier, source)
        "reference" -> {
            // At scale 1 the reference text is 15 sp and the margin bar is 6 + 15 = 21 dp tall.
            // The same number is used as sp for the text and as dp for the bar.
            val body = scale * 15f
            // Reference entries: a thin bar in the margin and dimmer, label-sized text.
            Row(
                modifier
                    .padding(bottom = ((if (item.continuesIntoNext) lineSpacing.factor * 3f else 10f) * scale).dp),
                horizontalArrangement = Arrangement.Start,
                verticalAlignment = Alignment.Top,
            ) {
                // When restOfEntryAbove is set, the bar is made transparent rather than removed.
                // It keeps its 2 dp width, so the text of a continuing row lines up with the row
                // above.
                Box(
                    Modifier
                        .padding(top = 4.dp)
                        .width(2.dp)
                        .height((6f + body).dp)
                        .clip(RoundedCornerShape(1.dp))
                        .background(
                            if (restOfEntryAbove) Color.Transparent
                            else MaterialTheme.colorScheme.outline.copy(alpha = .5f),
                        ),
                )
                // With a factor of 1 and scale 1, reference lines are 18 sp tall for 15 sp text.
                // The 15 sp hanging indent pushes wrapped lines in under the start of the first.
                // The bottom padding is factor × 3 × scale for a continuing entry, otherwise 10 ×
                // scale.
                MarkableText(
                    item, env, source, annotations, selection, searchHits, currentSearchHit, links,
                    fontSize = body.sp, lineHeight = ((lineSpacing.factor * 3f + 15f) * scale).sp, modifier = Modifier.padding(start = 10.dp),
                    fontFamily = fontFamily,
                    color = MaterialTheme.colorScheme.onSurfaceVariant,
                    hangingIndent = 15.sp,
                    inlineMath = item.inlineMath,
                    scripts = item.scripts,
                )
            }
        }
        else -> {
            // Bookmark tab: a short accent bar drawn in the margin left of a bookmarked entry.
            val tabMod = if (bookmarked) modifier.drawBehind {
                // The bar starts at x = −12 dp, so it lies outside the text's own bounds in the
                // left margin and spans the row's full height, padding included.
                drawRect(Color(0xFFE8A33D), Offset(-12.dp.toPx(), 0f), Size(3.dp.toPx(), size.height))
            } else modifier
            // At scale 1 and factor 1 the body is 18 sp on 29 sp lines. The gap below is 11 dp
            // when the item continues into the next, matching the extra leading, and 26 dp
            // otherwise.
            MarkableText(
                item, env, source, annotations, selection, searchHits, currentSearchHit, links,
                fontSize = (BODY_SIZE * scale).sp, lineHeight = ((BODY_SIZE + BODY_EXTRA_LEADING * lineSpacing.factor) * scale).sp,
                // Continuing entries keep line leading as the gap; others get a paragraph gap.
                modifier = tabMod.padding(bottom = (if (item.continuesIntoNext) lineSpacing.factor * 11f else PARAGRAPH_GAP).times(scale).dp),
                fontFamily = fontFamily,
                spokenRange = spokenRange,
                inlineMath = item.inlineMath,
                scripts = item.scripts,
            )
        }
    }
}

// ----------------------------------------------------------------- blocks

@Composable
private fun HeadingBlock(
    item: ReadingItem, scale: Float, env: ReadingRowEnv,
    modifier: Modifier,
    source: SourceBlock?,
    annotations: List<StoredHighlight>,
    selection: ReadingRowSelection?,
    searchHits: List<ReadingSearch.Hit>,
    currentSearchHit: ReadingSearch.Hit?,
    links: List<ReadingInlineLink>,
    typeface: ReadingTypeface, spokenRange: IntRange?,
) {
    val family = typeface.fontFamily
    // Negative levels are treated like level 0, the title.
    val level = item.level.coerceAtLeast(0)
    // The sizes are 24, 21 and 19 sp before scaling, with every level from 2 up sharing 19; level
    // 1 at scale 1.5 gives 31.5 sp.
    val size = when (level) { 0 -> 24f; 1 -> 21f; else -> 19f } * scale
    // The title gets no bottom padding because the divider below it carries 22 dp of its own.
    // Lower headings get 10 dp.
    Column(
        modifier = modifier.padding(start = 0.dp, top = if (level == 0) 38.dp else 28.dp,
            end = 0.dp, bottom = if (level == 0) 0.dp else 10.dp),
    ) {
        // Line height is 1.25 × the size, so a 24 sp title has 30 sp lines. Named arguments are
        // used because this call skips several defaults in the middle.
        MarkableText(
            item = item,
            fontSize = size.sp,
            lineHeight = (size * 1.25f).sp,
            modifier = Modifier,
            fontWeight = if (level == 0) FontWeight.Bold else FontWeight.SemiBold,
            fontFamily = family,
            spokenRange = spokenRange,
            block = source,
            annotations = annotations,
            selection = selection,
            links = links,
            searchHits = searchHits,
            currentSearchHit = currentSearchHit,
            // Heading size without the reader scale applied.
            inkBaseSize = (size / scale).sp,
            scripts = item.scripts,
            env = env,
        )
        if (level == 0) {
            // Divider under the document title.
            HorizontalDivider(
                modifier = Modifier.padding(top = 16.dp, bottom = 22.dp),
                thickness = 1.dp,
                color = MaterialTheme.colorScheme.outline.copy(alpha = 0.4f))
        }
    }
}

/**
 * The caller supplies the page action. Only the label depends on env.opensPdfBeside.
 */
@Composable
private fun OpenInPdfButton(
    env: ReadingRowEnv, modifier: Modifier = Modifier,
    onClick: () -> Unit,
) {
    OutlinedButton(
        onClick = onClick, modifier = modifier.height(34.dp),
        contentPadding = PaddingValues(horizontal = 12.dp),
    ) {
        Icon(Icons.AutoMirrored.Outlined.OpenInNew, contentDescription = null,
            modifier = Modifier.size(16.dp))
        Text(stringResource(if (env.opensPdfBeside) R.string.reading_open_pdf_beside
            else R.string.reading_open_in_pdf),
            modifier = Modifier.padding(start = 6.dp),
            style = MaterialTheme.typography.labelMedium)
    }
}

/**
 * Shows the source page label, an Open-in-PDF button when one is given,
 * and the rendered page, or a placeholder while it is not loaded.
 */
@Composable
private fun PageImageBlock(
    item: ReadingItem,
    env: ReadingRowEnv,
    modifier: Modifier = Modifier,
) {
    // sourcePage is one-based, while env.figures.page, onOpenInPdf and onPreview take a zero-based
    // index, so page 3 becomes index 2.
    val pageIndex = item.sourcePage!! - 1
    // The state is keyed by item.id, so when this row shows another item it starts from null
    // rather than the previous page's bitmap.
    var page by remember(item.id) { mutableStateOf<Bitmap?>(null) }
    // The effect restarts only when item.id changes. A null result leaves the placeholder in
    // place.
    LaunchedEffect(item.id) {
        // Cancellation is passed on; any other failure leaves no image.
        page = runCatching { env.figures.page(pageIndex) }
            .onFailure { if (it is CancellationException) throw it }
            .getOrNull()
    }
    // The label shows the one-based page number.
    val sourceLabel = stringResource(R.string.reading_page_source, item.sourcePage)
    Column(modifier = modifier.padding(bottom = 36.dp)) {
        Row(
            modifier = Modifier.fillMaxWidth().padding(bottom = 8.dp),
            verticalAlignment = Alignment.CenterVertically,
        ) {
            Text(
                text = sourceLabel,
                style = MaterialTheme.typography.labelMedium,
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                modifier = Modifier.weight(1f),
            )
            // The button appears only when env.onOpenInPdf is set.
            env.onOpenInPdf?.let { open ->
                OpenInPdfButton(env) { open(pageIndex) }
            }
        }
        // The local copy lets the null check smart-cast and fixes the bitmap captured by the click
        // lambda.
        val p = page
        if (p != null) {
            // The page is drawn on a white surface, and a tap sends the bitmap and its zero-based
            // index to onPreview.
            Surface(
                modifier = Modifier
                    .fillMaxWidth()
                    .border(
                        1.dp,
                        MaterialTheme.colorScheme.outlineVariant,
                        RoundedCornerShape(12.dp),
                    ).clip(RoundedCornerShape(12.dp)).clickable { env.onPreview(p, pageIndex) },
                shape = RoundedCornerShape(12.dp),
                color = Color.White,
            ) {
                Image(
                    bitmap = p.asImageBitmap(),
                    contentDescription = sourceLabel,
                    contentScale = ContentScale.FillWidth,
                    modifier = Modifier.fillMaxWidth(),
                )
            }
        } else {
            // While the bitmap is null, this empty surface reserves height in a fixed proportion
            // to the width.
            Surface(
                modifier = Modifier.fillMaxWidth().aspectRatio(0.77272725f),
                shape = RoundedCornerShape(12.dp),
                color = MaterialTheme.colorScheme.surfaceVariant,
            ) {}
        }
    }
}

@Composable
private fun ChatPinBlock(
    item: ReadingItem,
    modifier: Modifier = Modifier,
) {
    Row(
        modifier = modifier
            .padding(bottom = 48.dp)
            .fillMaxWidth()
            .background(
                MaterialTheme.colorScheme.surfaceContainerLowest,
                RoundedCornerShape(8.dp),
            ).padding(10.dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        Text(
            text = item.text.orEmpty(),
            style = MaterialTheme.typography.bodySmall,
            color = MaterialTheme.colorScheme.onSurfaceVariant,
            modifier = Modifier.weight(1f).padding(end = 10.dp),
        )
        Icon(
            Icons.Outlined.PushPin,
            contentDescription = null,
            tint = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.6f),
            modifier = Modifier.graphicsLayer { rotationZ = 35f },
        )
    }
}

/** A figure or table: the rendered image, or a placeholder while none is available, followed by its caption. */
@Composable
private fun FigureBlock(
    item: ReadingItem,
    scale: Float,
    env: ReadingRowEnv,
    modifier: Modifier,
    source: SourceBlock?,
    annotations: List<StoredHighlight>,
    typeface: ReadingTypeface,
) {
    val fontFamily = typeface.fontFamily
    val ink = env.ink
    val textRegistry = env.textRegistry
    Column(modifier = modifier.padding(bottom = 36.dp)) {
        // The bitmap and the region are keyed by item.id, so a reused row never shows another
        // item's figure.
        var image by remember(item.id) { mutableStateOf<Bitmap?>(null) }
        // The MutableState object is kept, and not only its delegate, because inkBox reads it each
        // time the ink layer asks for geometry. Ink therefore picks up the region once it has
        // loaded.
        val regionState = remember(item.id) { mutableStateOf<ReadingPdfBox?>(null) }
        var region by regionState
        LaunchedEffect(item.id) {
            // A figure that cannot render falls back to the placeholder instead of failing.
            image = try { env.figures.image(item.sourcePage, item.shownCaption.orEmpty()) } catch (e: CancellationException) { throw e } catch (t: Throwable) { null }
            // The region is fetched after the image attempt, even when that attempt failed. Until
            // it arrives, ink geometry carries a null box and no area marks match.
            region = env.figures.imageBox(item)
        }
        val displayImage = image
        // Stored annotations that fall inside this figure's region.
        val areaMarks = remember(item, region, annotations) {
            // The marks are recomputed when the item, the region or the annotations change, so
            // marks appear once the region has loaded.
            readingAreaMarks(item, region, annotations)
        }
        // When there is no action handler, neither the card menu nor the long press exists.
        val onAction = env.figures.onFigureAction
        // Long press opens the card menu, anchored at the press point.
        val menuOpenState = remember(item.id) { mutableStateOf(false) }
        var menuOpen by menuOpenState
        var pressAt by remember(item.id) { mutableStateOf(Offset.Zero) }
        // This holds the height of the whole Box, as reported by onSizeChanged. It is used only to
        // place the menu.
        var imageHeight by remember(item.id) { mutableIntStateOf(0) }
        // A null handler leaves combinedClickable with no long-press behaviour.
        val onLongClick: (() -> Unit)? = if (onAction == null) null else ({ menuOpen = true })
        Box(
            modifier = Modifier
                .fillMaxWidth()
                .onSizeChanged { size -> imageHeight = size.height }
                .pointerInput(item.id) {
                    // This loop only records where each gesture starts and consumes nothing, so
                    // the clickable surface inside still receives the same events. It restarts
                    // when item.id changes.
                    awaitPointerEventScope {
                        while (true) {
                            // requireUnconsumed = false lets it record the position even when a
                            // child has already consumed the down.
                            awaitFirstDown(requireUnconsumed = false).also { down ->
                                // Remembered so the card menu opens where the finger went down.
                                pressAt = down.position
                            }
                            // It waits for the gesture to end, so only the first finger down of
                            // each gesture moves pressAt.
                            waitForUpOrCancellation()
                        }
                    }
                },
        ) {
            // The menu is composed inside the Box, so the Box's bounds anchor it.
            if (onAction != null) {
                val density = LocalDensity.current
                // The menu offset is measured from the anchor's bottom edge, so the height is
                // subtracted. In a 600 px box, a press at y = 150 gives an offset of −450 px,
                // which opens the menu at the press point.
                FigureCardMenu(
                    menuOpen,
                    item.type == "table",
                    with(density) { DpOffset(pressAt.x.toDp(), (pressAt.y - imageHeight).toDp()) },
                    { menuOpen = false },
                    { action -> handleFigureAction(onAction, item, menuOpenState, action) },
                )
            }
            if (displayImage != null) {
                // This holds the surface's measured size, read by inkBox whenever ink asks for
                // geometry.
                val imageWidth = remember { mutableStateOf(IntSize.Zero) }
                // Clip comes before combinedClickable, so the press ripple stays inside the
                // rounded corners. onPlaced reports the figure's coordinates to the text registry
                // when one is present.
                Surface(
                    modifier = Modifier
                        .fillMaxWidth()
                        .border(1.dp, MaterialTheme.colorScheme.outlineVariant, RoundedCornerShape(12.dp))
                        .clip(RoundedCornerShape(12.dp))
                        // Tap opens the full image; long press opens the card menu.
                        .combinedClickable(
                            onClick = { previewFigure(env, displayImage, item) },
                            onLongClick = onLongClick,
                        )
                        .onSizeChanged { imageWidth.value = it }
                        .onPlaced { textRegistry?.figureImagePlaced(item.id, it) }
                        .readingInk(controller = ink, input = env.input, item = item, geometry = { inkBox(item, imageWidth, regionState) }),
                    shape = RoundedCornerShape(12.dp),
                    color = MaterialTheme.colorScheme.surface,
                ) {
                    // The area marks computed above are applied to the image itself, so they scale
                    // with the rendered width.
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
                        // The icon and the text below differ only by whether the item is a table.
                        Icon(
                            if (item.type == "table") Icons.Outlined.TableChart else Icons.Outlined.Image,
                            null, modifier = Modifier.size(32.dp), tint = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // The placeholder text includes the one-based source page.
                        Text(
                            stringResource(if (item.type == "table") R.string.reading_table_placeholder else R.string.reading_figure_placeholder, item.sourcePage),
                            modifier = Modifier.padding(top = 8.dp), fontSize = 16.sp, color = MaterialTheme.colorScheme.onSurfaceVariant,
                        )
                        // Copying the handler to a local lets the null check smart-cast.
                        val onOpenInPdf = env.onOpenInPdf
                        if (onOpenInPdf != null) {
                            // selectFigurePage converts the one-based source page to a zero-based
                            // index before calling the handler.
                            OpenInPdfButton(
                                env,
                                modifier = Modifier.padding(top = 10.dp),
                                onClick = { selectFigurePage(onOpenInPdf, item) },
                            )
                        }
                    }
                }
            }
            // Pin button in the top corner, on the side that suits the user's handedness.
            val onPin = env.figures.onPin
            // The pin button shows only when env.figures.onPin is set. It is composed after the
            // image, so it draws on top in the chosen top corner.
            if (onPin != null) {
                Surface(
                    modifier = Modifier.align(
                        if (AppPrefs.leftHanded) Alignment.TopStart else Alignment.TopEnd,
                    ).padding(8.dp),
                    shape = CircleShape,
                    color = MaterialTheme.colorScheme.surface.copy(alpha = 0.9f),
                    shadowElevation = 2.dp, tonalElevation = 2.dp,
                ) {
                    HintAnchor(HintId.READING_MODE_FIGURES) {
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

private fun figureBitmap(h: MutableState<Bitmap?>): Bitmap? = h.value

/**
 * This reads the region at call time, so geometry built later sees a region that loaded
 * afterwards.
 */
private fun figurePdfBox(h: MutableState<ReadingPdfBox?>): ReadingPdfBox? = h.value

/**
 * Writes the flag into the given state holder; handleFigureAction uses it to close the card menu.
 */
private fun setFigureFlag(h: MutableState<Boolean>, v: Boolean) { h.value = v }

private fun figureFlag(h: MutableState<Boolean>): Boolean = h.value

private fun figureOffset(h: MutableState<Offset>): Offset = h.value

internal fun setFigureOffset(h: MutableState<Offset>, v: Offset) { h.value = v }

private fun figureIntValue(h: MutableIntState): Int = h.intValue

/**
 * This reads the measured size at call time; it is IntSize.Zero until the surface has been
 * measured.
 */
private fun figureSize(h: MutableState<IntSize>): IntSize = h.value

private fun setFigureSize(h: MutableState<IntSize>, v: IntSize) { h.value = v }

// Preview pages are zero-based, source pages one-based.
private fun previewFigure(env: ReadingRowEnv, bm: Bitmap?, item: ReadingItem) {
    // A null bitmap makes the tap do nothing. Page 5 is previewed as index 4.
    if (bm != null) env.onPreview(bm, item.sourcePage - 1)
}

private fun selectFigurePage(select: (Int) -> Unit, item: ReadingItem) {
    // This uses the same one-based to zero-based conversion as previewFigure.
    select(item.sourcePage - 1)
}

// Closes the context menu before running the chosen action.
private fun handleFigureAction(
    apply: (ReadingFigureAction, ReadingItem) -> Unit,
    item: ReadingItem,
    contextOpen: MutableState<Boolean>,
    action: ReadingFigureAction,
) {
    setFigureFlag(contextOpen, false)
    // The handler receives the item along with the action, so it knows which figure the action
    // targets.
    apply(action, item)
}

/**
 * Both states are read only when the lambda in readingInk calls this. Before measurement the box
 * is 0 × 0, and before the region loads the page box is null.
 */
private fun inkBox(
    item: ReadingItem,
    rendered: MutableState<IntSize>,
    pdfBox: MutableState<ReadingPdfBox?>,
): InkGeometry = InkGeometry.Box(
    figureSize(rendered).width.toFloat(),
    figureSize(rendered).height.toFloat(),
    item.sourcePage,
    figurePdfBox(pdfBox),
)

// Draws one equation block: the equation image or its source text, with the ink layer
// on top and, when there is no image, the optional equation number beside it.
@Composable
private fun EquationBlock(
    item: ReadingItem,
    scale: Float,
    env: ReadingRowEnv,
    modifier: Modifier,
    block: SourceBlock?,
) {
    val ink = env.ink
    val input = env.input
    Row(
        modifier = modifier.padding(bottom = (26f * scale).dp),
        verticalAlignment = Alignment.CenterVertically,
    ) {
        // The image state is keyed by item.id, matching the effect below.
        val imageState = remember(item.id) { mutableStateOf<Bitmap?>(null) }
        // The filter keeps only the source lines on the item's own page; lines from other pages
        // are dropped. It is recomputed on every composition.
        val mathLines = block?.lines.orEmpty().filter { it.pageIndex == item.sourcePage!! - 1 }
        // The effect is keyed only by item.id, so it uses the mathLines from the composition that
        // started it.
        LaunchedEffect(item.id) {
            // With no lines on the page there is nothing to crop, and the text fallback stays.
            if (mathLines.isEmpty()) return@LaunchedEffect
            // reduce is called only after the empty check above. The crop box is the smallest box
            // that covers every line on the page.
            val cropBox = mathLines.map { it.box }.reduce { left, right -> left.union(right) }
            // Cancellation is passed on; any other failure just leaves no image.
            imageState.value = try {
                // The crop is rendered from the zero-based page index.
                env.figures.region(item.sourcePage!! - 1, cropBox.toPageRect())
            } catch (e: CancellationException) {
                throw e
            } catch (e: Throwable) {
                null
            }
        }
        val image = imageState.value
        val mathSize = remember { mutableStateOf(IntSize.Zero) }
        // weight(1f) lets the equation take whatever width the optional number leaves, and the
        // measured size feeds the ink geometry.
        val mathBaseModifier = Modifier.weight(1f).onSizeChanged { mathSize.value = it }
        // The lambda is remembered per item and line list. It reads mathSize when called, so ink
        // always gets the latest measured size.
        val equationGeometry = remember(item, mathLines) {
            { equationInkGeometry(item, mathLines, mathSize) }
        }
        val inkEquation = mathBaseModifier.readingInk(ink, input, item, equationGeometry)
        Box(modifier = inkEquation, contentAlignment = Alignment.Center) {
            if (image != null) {
                // The image is at most 80% of the width and at most half its pixel height in dp,
                // times the scale; a 200 px bitmap at scale 1 is capped at 100 dp. A tap previews
                // it with no page index.
                Image(
                    bitmap = image.asImageBitmap(),
                    contentDescription = item.text,
                    modifier = Modifier
                        .fillMaxWidth(0.8f)
                        .heightIn(max = (image.height / 2f * scale).dp)
                        .clickable { env.onPreview(image, null) },
                    contentScale = ContentScale.Fit,
                )
            } else Text(
                item.text.orEmpty(),
                color = MaterialTheme.colorScheme.onSurface,
                fontSize = (18f * scale).sp,
                textAlign = TextAlign.Center,
                lineHeight = (29f * scale).sp,
            )
        }
        // The equation number is drawn only beside the text fallback, never beside the image.
        if (image == null) item.equationNumber?.let {
            Text(
                it,
                Modifier.padding(start = 12.dp),
                color = MaterialTheme.colorScheme.onSurfaceVariant,
                fontSize = (18f * scale).sp,
            )
        }
    }
}

/**
 * The ink target of an equation: its measured [size] over the union of its source [lines] on the
 * page, so strokes follow the formula between the column and the PDF.
 */
private fun equationInkGeometry(
    item: ReadingItem,
    lines: List<SourceBlock.SourceLine>,
    size: MutableState<IntSize>,
): InkGeometry = InkGeometry.Box(
    size.value.width.toFloat(),
    size.value.height.toFloat(),
    item.sourcePage,
    lines.map { it.box }.reduceOrNull { left, right -> left.union(right) },
)

/** Text where a highlighted character can be tapped to open that highlight. */

@Composable
internal fun MarkableText(
    item: ReadingItem,
    env: ReadingRowEnv,
    block: SourceBlock?,
    annotations: List<StoredHighlight>,
    selection: ReadingRowSelection?,
    searchHits: List<ReadingSearch.Hit>,
    currentSearchHit: ReadingSearch.Hit?,
    links: List<ReadingInlineLink>,
    fontSize: TextUnit,
    lineHeight: TextUnit,
    modifier: Modifier = Modifier,
    text: String = item.text.orEmpty(),
    /** Captions take neither the ink layer nor text registration. */
    caption: Boolean = false,
    fontWeight: FontWeight? = null,
    fontFamily: FontFamily? = null,
    /** TTS word range while this block is being read aloud, or null. Gets a
     *  low-alpha background tint that does not occlude the text. */
    spokenRange: IntRange? = null,
    /** Defaults to the theme's onSurface colour. */
    color: Color = MaterialTheme.colorScheme.onSurface,
    textAlign: TextAlign? = null,
    /** Base size handed to the ink layer. */
    inkBaseSize: TextUnit = 18.sp,
    inlineMath: List<InlineMathSpan> = emptyList(),
    scripts: List<ScriptRun> = emptyList(),
    /** Indent of every line after the first, as reference entries hang. */
    hangingIndent: TextUnit = 0.sp,
) {
    // Captions take neither the ink layer nor text registration.
    val ink = if (caption) null else env.ink
    val textRegistry = if (caption) null else env.textRegistry
    // MarkableText passes the colour scheme's primary colour to link styles and to the selection
    // tint and handles.
    val t = MaterialTheme.colorScheme
    // The MutableState object is shared with onMarkableTextLaidOut, which writes it, and with
    // drawMarkableSelection, which reads it. Tap handling and ink read it through the delegate.
    val layoutState = remember { mutableStateOf<TextLayoutResult?>(null) }
    val layout by layoutState
    // Annotations are deduplicated by id and limited to text-markup kinds, then mapped to
    // character ranges by the block. Annotations with no range are dropped, and with no block
    // there are no highlights.
    val highlights = remember(block, annotations) {
        if (block == null) emptyList()
        else annotations.distinctBy { it.id }
            .filter { AnnotationKind.isTextMarkup(it.kind) }
            .mapNotNull { a -> block.markupRange(a)?.let { a to it } }
    }
    // Only the formula spans that fit this text.
    val usableMath = remember(inlineMath, text) {
        InlineMath.usable(inlineMath, text.length)
    }
    // Only the script runs that fit this text and the usable formulas.
    val usableScripts = remember(scripts, text, usableMath) {
        ReadingScripts.usable(scripts, text.length, usableMath)
    }
    // The string is rebuilt whenever any listed input changes, including the primary colour and
    // the current search hit.
    val annotated = remember(text, usableScripts, usableMath, links, t.primary, spokenRange, highlights, searchHits, currentSearchHit) {
        buildAnnotatedString {
            val shown = ReadingScripts.shownText(text, usableScripts)
            if (usableMath.isEmpty()) {
                append(shown)
            } else {
                appendWithInlineMath(shown, usableMath)
            }
            // Script and link styles go in before the highlight, spoken and search spans.
            addScriptStyles(usableScripts, ReadingScripts.Shift.ANDROID)
            addLinkStyles(text, links, t.primary)
            // Stored highlights first, search hits on top.
            for ((a, range) in highlights) {
                // Highlight ranges are inclusive, so they are turned into an exclusive end and
                // clamped to the text. In a 20-character text, 4..9 becomes [4, 10) and 15..30
                // becomes [15, 20); a range that ends up empty is skipped.
                val s = range.first.coerceIn(0, text.length)
                val e = (range.last + 1).coerceIn(s, text.length)
                if (s < e) {
                    // Underlines recolour the text with the colour at full opacity. Every other
                    // markup kind becomes a 35% background.
                    val c = Color(a.colorArgb)
                    addStyle(
                        if (a.kind == "underline") SpanStyle(color = c.copy(alpha = 1f), textDecoration = TextDecoration.Underline)
                        else SpanStyle(background = c.copy(alpha = 0.35f)),
                        s, e,
                    )
                }
            }
            if (spokenRange != null) {
                // The spoken range gets the same inclusive-to-exclusive conversion and clamping as
                // highlights.
                val s = spokenRange.first.coerceIn(0, text.length)
                val e = (spokenRange.last + 1).coerceIn(s, text.length)
                if (e > s) addStyle(SpanStyle(background = ReadAloudTint), s, e)
            }
            // Search hits are added last, after the spoken tint.
            addSearchStyles(text, searchHits, currentSearchHit)
        }
    }
    // Selection fill is primary at 30% alpha; the handles use the full primary colour.
    val drawSelectionTint = t.primary.copy(alpha = 0.30f)
    // The tap handler is keyed only by block and highlights, so it reads links through this
    // updated state rather than restarting when links change.
    val latestLinks by rememberUpdatedState(links)
    // Laid-out width, handed to the inline formula content.
    val widthState = remember { mutableFloatStateOf(0f) }
    val width by widthState
    val boxDensity = LocalDensity.current
    // Text without formulas skips the remember and passes an empty map.
    val inlineContent = if (usableMath.isEmpty()) {
        emptyMap()
    } else {
        // Width is a key, so the placeholders are rebuilt once the first layout reports a new
        // width. Density times fontScale gives pixels per sp; 2.625 × 1.0 gives 2.625 px per sp.
        remember(usableMath, fontSize, width, color, boxDensity) {
            val density = boxDensity.density * boxDensity.fontScale
            inlineMathContent(usableMath, fontSize.value, width, density, color, env.figures.inlineMath)
        }
    }
    Text(
        text = annotated,
        // Selection is drawn before the text, translucent over the background,
        // so the letters stay legible.
        modifier = modifier
            .onPlaced { textRegistry?.textPlaced(item.id, it) }
            .drawWithContent { drawMarkableSelection(selection, text, drawSelectionTint, t.primary, layoutState, this) }
            .pointerInput(block, highlights) {
                detectTapGestures { pos ->
                    val lay = layout ?: return@detectTapGestures
                    // The tap position is turned into a character offset of the current layout.
                    val off = lay.getOffsetForPosition(pos)
                    // Links win over highlights on the same character.
                    latestLinks.linkAt(off)?.let { env.onLinkTap(it); return@detectTapGestures }
                    // Highlight ranges are tested inclusively, and the first matching highlight in
                    // list order wins.
                    highlights.firstOrNull { (_, r) -> off in r }?.let { (a, _) -> env.onMarkupTap(a); return@detectTapGestures }
                    // Nothing here: report a blank tap.
                    env.onBlankTap()
                }
            }
            .textInk(ink, env.input, item, layout, fontSize, inkBaseSize),
        color = color,
        fontSize = fontSize,
        fontWeight = fontWeight,
        fontFamily = fontFamily,
        textAlign = textAlign,
        lineHeight = lineHeight,
        inlineContent = inlineContent,
        onTextLayout = { onMarkableTextLaidOut(textRegistry, item, usableMath, boxDensity, layoutState, widthState, it) },
        style = LocalTextStyle.current.copy(textIndent = TextIndent(restLine = hangingIndent)),
    )
}

private fun markableTextResult(state: MutableState<TextLayoutResult?>): TextLayoutResult? {
  return state.value
}

private fun markableTextWidth(state: MutableFloatState): Float {
  return state.floatValue
}

// Stores the new layout and, when the text carries inline math, the width it was laid out at.
private fun onMarkableTextLaidOut(
  registry: ReadingTextRegistry?,
  item: ReadingItem,
  list: List<InlineMathSpan>,
  density: Density,
  state: MutableState<TextLayoutResult?>,
  state1: MutableFloatState,
  layout: TextLayoutResult
) {
  // The layout is stored first, so the drawing, tap and ink paths see it on their next read.
  state.value = layout
  registry?.textLaidOut(item.id, layout)
  // Width is tracked only when formula placeholders depend on it.
  if (list.isNotEmpty()) {
    // The maximum layout width in pixels is converted to sp. A null result leaves the stored width
    // unchanged.
    val width = InlineMath.layoutWidthSp(layout.layoutInput.constraints.maxWidth, density.density * density.fontScale)
    // Writing only on change ends the loop that starts here. A new width rebuilds the inline
    // content and lays the text out again, and that layout reports the same width, so nothing is
    // written.
    if (width != null && width != markableTextWidth(state1)) state1.floatValue = width
  }
}

private fun drawMarkableSelection(
  selection: ReadingRowSelection?,
  s: String,
  color: Color,
  handleColor: Color,
  state: MutableState<TextLayoutResult?>,
  scope: ContentDrawScope
) {
  val result = markableTextResult(state)
  // With no layout, no selection, or an empty or reversed range, only the text is drawn.
  if (result == null || selection == null || selection.end <= selection.start) {
    scope.drawContent()
    return
  }
  // The selection is clamped to the string, so 5..40 on a 30-character string becomes 5..30.
  val start = selection.start.coerceIn(0, s.length)
  val end = selection.end.coerceIn(start, s.length)
  // The tint path is drawn before the content, so the glyphs sit on top of it.
  scope.drawPath(result.getPathForRange(start, end), color)
  scope.drawContent()
  // Handles are drawn after the text and only for the ends this row holds, so a selection that
  // spans rows shows each handle once.
  if (selection.holdsStart) {
    scope.drawSelectionHandle(result.getCursorRect(start), true, handleColor)
  }
  if (selection.holdsEnd) {
    scope.drawSelectionHandle(result.getCursorRect(end), false, handleColor)
  }
}

fun AnnotatedString.Builder.addSearchStyles(
  text: String,
  hits: List<ReadingSearch.Hit>,
  current: ReadingSearch.Hit?,
) {
  for (hit in hits) {
    // Hit ends are exclusive: a hit of 3..7 styles characters 3 to 6. Ranges that are empty after
    // clamping are skipped.
    val start = hit.start.coerceIn(0, text.length)
    val end = hit.end.coerceIn(start, text.length)
    if (end <= start) continue
    // The current hit is found by == comparison and gets the stronger colour.
    addStyle(
      SpanStyle(background = if (hit == current) SEARCH_CURRENT else SEARCH_HIT),
      start,
      end,
    )
  }
}

fun AnnotatedString.Builder.addLinkStyles(
  text: String,
  links: List<ReadingInlineLink>,
  color: Color,
) {
  for (link in links) {
    // Links use exclusive ends with the same clamping as search hits, and each link is underlined
    // in the given colour.
    val start = link.start.coerceIn(0, text.length)
    val end = link.end.coerceIn(start, text.length)
    if (end <= start) continue
    addStyle(SpanStyle(color = color, textDecoration = TextDecoration.Underline), start, end)
  }
}

/**
 * The returned block is handed to produceState, and its value becomes the produced bitmap.
 */
private fun inlineMathBitmapProducer(
  load: suspend (Int, RectF, Float) -> Bitmap?,
  span: InlineMathSpan,
  pxPerPoint: Float,
): suspend ProduceStateScope<Bitmap?>.() -> Unit = {
  // The loader renders just the formula's box on its page (1-based, as the figure source takes it).
  value = withContext(Dispatchers.Default) {
    load(span.pageIndex + 1, span.box(), pxPerPoint)
  }
}

private fun inlineMathContent(
  math: List<InlineMathSpan>,
  bodySp: Float,
  maxWidthSp: Float,
  pxPerSp: Float,
  color: Color,
  load: suspend (Int, RectF, Float) -> Bitmap?,
): Map<String, InlineTextContent> {
  // Keys come from each span's index in the full list, so skipping a suppressed span leaves a gap
  // and does not shift the keys of later spans.
  val mapped = mutableMapOf<String, InlineTextContent>()
  for ((index, span) in math.withIndex()) {
    // A suppressed span gets no inline content entry.
    if (span.suppressed) continue
    // The size comes from the body size and the available width, so a wide formula can be fitted
    // to the line width.
    val (widthSp, heightSp) = InlineMath.displaySize(span, bodySp, maxWidthSp)
    // The render resolution is derived from the display width, so the bitmap matches the
    // placeholder's pixel size.
    val pxPerPoint = InlineMath.pxPerPoint(span, widthSp, pxPerSp)
    // TextCenter centres the formula vertically on the text line.
    mapped[InlineMath.key(index)] = InlineTextContent(
      Placeholder(widthSp.sp, heightSp.sp, PlaceholderVerticalAlign.TextCenter),
    ) {
      renderInlineMath(span, pxPerPoint, load, color, it)
    }
  }
  return mapped
}

@Composable
private fun renderInlineMath(
  span: InlineMathSpan,
  pxPerPoint: Float,
  load: suspend (Int, RectF, Float) -> Bitmap?,
  color: Color,
  contentId: String
) {
  // The producer is remembered with the same inputs as the produceState keys, so a new lambda
  // exists only when loading restarts.
  val producer = remember(load, span, pxPerPoint) { inlineMathBitmapProducer(load, span, pxPerPoint) }
  // produceState starts at null and reloads whenever the loader, the span or the resolution
  // changes.
  val bitmap = produceState<Bitmap?>(null, load, span, pxPerPoint, producer).value
  // Until the bitmap arrives, the placeholder stays as blank space of the reserved size.
  if (bitmap != null) {
    // The tint replaces the bitmap's colours with the text colour and keeps its alpha, so the
    // formula matches the surrounding text.
    Image(
      bitmap = bitmap.asImageBitmap(),
      contentDescription = null,
      modifier = Modifier.fillMaxSize(),
      contentScale = ContentScale.Fit,
      colorFilter = ColorFilter.tint(color),
    )
  }
}

/**
 * Link ends are exclusive, so a link at 10..15 matches offsets 10 to 14. Where links overlap, the
 * first in the list wins.
 */
fun List<ReadingInlineLink>.linkAt(offset: Int): ReadingInlineLink? =
  firstOrNull { offset in it.start until it.end }

@Composable
fun Modifier.textInk(controller: ReadingInkController?, input: ReadingColumnInput, item: ReadingItem, result: TextLayoutResult?, fontSize: TextUnit, baseSize: TextUnit): Modifier {
  // With no controller, as for captions, the modifier is returned unchanged.
  if (controller == null) return this
  val density = LocalDensity.current
  // Both the size and the base size are converted to pixels, so the geometry works in the same
  // units as the layout.
  val fontSizePx = with(density) { fontSize.toPx() }
  val baseSizePx = with(density) { baseSize.toPx() }
  // The ink layout is rebuilt only when the text layout or the pixel font size changes.
  val layout = remember(result, fontSizePx) { result?.let { ReadingTextLayout.from(it, fontSizePx) } }
  // The geometry is null until the text has been laid out. After that it uses the layout's pixel
  // width and height.
  val geometry: () -> InkGeometry? = remember(result, layout, fontSizePx, baseSizePx, item) {
    {
      if (result == null || layout == null) null
      else InkGeometry.Text(layout, fontSizePx, baseSizePx, result.size.width.toFloat(), result.size.height.toFloat(), item.inkBasis)
    }
  }
  return readingInk(controller, input, item, geometry)
}

@Composable
private fun FigureCardMenu(expanded: Boolean, isTable: Boolean, offset: DpOffset, onDismiss: () -> Unit, onAction: (ReadingFigureAction) -> Unit) {
  // The offset positions the menu relative to the anchor Box, which the caller sets from the press
  // point.
  DropdownMenu(expanded = expanded, onDismissRequest = onDismiss, offset = offset) {
    FigureCardMenuItems(isTable, onAction)
  }
}

// One menu entry per figure action; the save-image label differs for tables.
@Composable
internal fun ColumnScope.FigureCardMenuItems(
  isTable: Boolean,
  onAction: (ReadingFigureAction) -> Unit,
) {
  // ReadingFigureAction.actions decides which actions a table or figure offers. The when below is
  // exhaustive over every action, so a new action needs a label and icon here.
  ReadingFigureAction.actions(isTable).forEach { action ->
    val (label, icon) = when (action) {
      ReadingFigureAction.SAVE_PNG ->
        (if (isTable) R.string.extract_card_save_table_image else R.string.extract_card_save_figure) to Icons.Outlined.Image
      ReadingFigureAction.COPY_IMAGE ->
        R.string.extract_card_copy_figure to Icons.Outlined.ContentCopy
      ReadingFigureAction.SAVE_CSV ->
        R.string.extract_card_save_table to Icons.Outlined.TableChart
      ReadingFigureAction.COPY_CELLS ->
        R.string.extract_card_copy_table to Icons.Outlined.ContentCopy
    }
    DropdownMenuItem(
      text = { Text(stringResource(label)) },
      leadingIcon = { Icon(icon, contentDescription = null) },
      onClick = { onAction(action) },
    )
  }
}
