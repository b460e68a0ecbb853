package com.bradania.zotero.reading

import androidx.compose.foundation.background
import androidx.compose.foundation.layout.Box
import androidx.compose.foundation.layout.BoxWithConstraints
import androidx.compose.foundation.layout.fillMaxWidth
import androidx.compose.foundation.layout.navigationBarsPadding
import androidx.compose.foundation.layout.padding
import androidx.compose.foundation.layout.width
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.foundation.shape.CircleShape
import androidx.compose.material3.MaterialTheme
import androidx.compose.material3.Text
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow
import androidx.compose.ui.Alignment
import androidx.compose.ui.Modifier
import androidx.compose.ui.platform.LocalDensity
import androidx.compose.ui.res.stringResource
import androidx.compose.ui.semantics.contentDescription
import androidx.compose.ui.semantics.semantics
import androidx.compose.ui.text.font.FontFamily
import androidx.compose.ui.unit.dp
import androidx.compose.ui.unit.sp
import com.bradania.zotero.R
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.ink.ReadingBucket
import com.bradania.zotero.reader.BottomDock
import com.bradania.zotero.reader.PageMark
import com.bradania.zotero.reader.PageMarks
import com.bradania.zotero.reader.PageSeekBar
import com.bradania.zotero.reader.dockedAtBottom
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.FloatingChrome

/** Width the seek bar takes in addition to its dot rail. */
private val SEEK_BAR_CHROME = 104.dp

/**
 * Reading-mode page chrome: the [PageSeekBar] while chrome is shown, otherwise the idle
 * [ReadingPageIndicator] (unless [pageLineShown] is false). Page geometry comes from the measured
 * item heights of [listState].
 */
@Composable
fun ReadingPageChrome(
    items: List<ReadingItem>,
    listState: LazyListState,
    scale: Float,
    chromeVisible: Boolean,
    sourcePage: Int,
    annotations: List<StoredHighlight>,
    inkBuckets: Map<Long, ReadingBucket>,
    onJump: (Int, Int) -> Unit,
    modifier: Modifier,
    // false hides the idle page indicator.
    pageLineShown: Boolean = true,
    // Optional anchor for the chrome; see [dockedAtBottom].
    dock: BottomDock? = null,
) {
    val density = LocalDensity.current

    // Measured item heights by index, gathered from the visible items as the list lays out. The version
    // counter is bumped whenever a measurement changes so `bands` recomputes; measurements are tied to
    // the viewport width they were taken at, and a width change drops them all.
    val measured = remember(items, scale) { HashMap<Int, Int>() }
    val measuredVersion = remember(items, scale) { mutableIntStateOf(0) }
    val measuredWidth = remember(items, scale) { mutableIntStateOf(0) }
    LaunchedEffect(items, scale) {
        snapshotFlow { listState.layoutInfo }.collect { info ->
            var changed = false
            // The first layout only records the width. Measurements are cleared, and the version
            // bumped, only when there were some to drop.
            if (info.viewportSize.width != measuredWidth.intValue) {
                measuredWidth.intValue = info.viewportSize.width
                if (measured.isNotEmpty()) {
                    measured.clear()
                    changed = true
                }
            }
            for (visible in info.visibleItemsInfo) {
                // Indices at or past items.size are skipped, so list entries beyond the reading
                // items never enter the measurement map.
                if (visible.index < items.size && measured[visible.index] != visible.size) {
                    measured[visible.index] = visible.size
                    changed = true
                }
            }
            // The HashMap is not snapshot state, so this counter is what makes `bands` recompute
            // after new measurements.
            if (changed) measuredVersion.intValue++
        }
    }
    // derivedStateOf limits recomposition to viewport height changes rather than every layout
    // pass.
    val viewportHeight by remember(listState) { derivedStateOf { listState.layoutInfo.viewportSize.height } }
    val factor = AppPrefs.readingLineSpacing.factor
    // Band/page geometry via the shared ReadingPages helper: measured heights where known, estimates
    // from each item's type and text length otherwise.
    val bands = remember(items, scale, measuredVersion.intValue, viewportHeight, measuredWidth.intValue, factor) {
        // The width is capped at the reading column, since text never lays out wider than that.
        // The floor of 1 keeps the division below finite before the first layout, when
        // measuredWidth is still 0.
        val width = minOf(measuredWidth.intValue.toFloat(), with(density) { READING_COLUMN_MAX_WIDTH.toPx() })
            .coerceAtLeast(1f)
        val bodyPx = with(density) { (18f * scale).sp.toPx() }
        val lineGapPx = with(density) { ((18f + 11f * factor) * scale).sp.toPx() }
        val shapes = items.map { item ->
            ReadingPages.Shape(item.type, (item.text ?: item.captionText ?: "").length)
        }
        // This is the estimated height per character: one line gap for every width / (0.5 ×
        // bodyPx) characters. For example, 30 × 18 × 0.5 / 600 = 0.45 px.
        val itemHeights = ReadingPages.heights(
            shapes,
            measured,
            lineGapPx * bodyPx * 0.5f / width,
            with(density) { 216.dp.roundToPx() },
        )
        ReadingPages.Bands(itemHeights, viewportHeight)
    }
    // 1-based current page from the scroll offset; at the end of the list the last page is reported.
    val currentPage by remember(bands) {
        derivedStateOf {
            val offset = bands.offset(listState.firstVisibleItemIndex, listState.firstVisibleItemScrollOffset)
            // When the list cannot scroll further, the last page is reported even if the offset
            // falls short of its start.
            bands.currentPage(offset, !listState.canScrollForward)
        }
    }

    Box(modifier = modifier.fillMaxWidth().navigationBarsPadding(), contentAlignment = Alignment.TopStart) {
        if (chromeVisible) {
            val seekMarks = remember(bands, annotations, inkBuckets) {
                readingSeekMarks(items, bands, annotations, inkBuckets)
            }
            val jumpToPage = remember(bands, onJump) {
                { page: Int ->
                    val position = bands.position(page + 1)
                    onJump(position.first, position.second)
                }
            }
            // Jumps only on release, and not at all in e-ink mode.
            val onSeek: ((Int?) -> Unit)? = remember(jumpToPage) {
                { released -> if (released != null && !AppPrefs.einkOptimized) jumpToPage(released) }
            }
            BoxWithConstraints(Modifier.fillMaxWidth()) {
                // For example, maxWidth 400.dp gives min(240, 620) − 90 = 150.dp. The rail never
                // drops below 120.dp, and the bar is SEEK_BAR_CHROME wider.
                val railWidth = (minOf(maxWidth - 160.dp, 620.dp) - 90.dp).coerceAtLeast(120.dp)
                FloatingChrome(
                    Modifier.align(Alignment.Center).padding(bottom = 16.dp).dockedAtBottom(dock, "pageChrome"),
                ) {
                    // The seek bar counts pages from 0, while `currentPage` is 1-based.
                    // `jumpToPage` adds the 1 back before calling `bands.position`.
                    PageSeekBar(
                        pageCount = bands.pageCount,
                        currentPage = currentPage - 1,
                        marks = seekMarks,
                        onSeek = jumpToPage,
                        modifier = Modifier.width(SEEK_BAR_CHROME + railWidth)
                            .padding(horizontal = 14.dp, vertical = 6.dp),
                        onScrub = onSeek,
                    )
                }
            }
        } else if (pageLineShown) {
            ReadingPageIndicator(currentPage, bands.pageCount, sourcePage, Modifier.align(Alignment.Center).padding(bottom = 10.dp))
        }
    }
}

/**
 * Seek-bar marks in reading-page space: highlight marks merged with ink marks (ink is keyed by the
 * source page of the item owning its bucket), then mapped from source pages to reading pages.
 */
fun readingSeekMarks(
    items: List<ReadingItem>,
    bands: ReadingPages.Bands,
    annotations: List<StoredHighlight>,
    inkBuckets: Map<Long, ReadingBucket>,
): List<PageMark> {
    val sourceToReadingPage = ReadingPages.sourceToReadingPage(items.map { it.sourcePage }, bands)
    // If several items share an ink bucket, the last one wins.
    val readingSpaceItemPages = items.associateBy { it.inkBucket }
    val inkByReadingPage = HashMap<Int, MutableList<Int>>()
    inkBuckets.values.forEach { bucket ->
        val item = readingSpaceItemPages[bucket.bucket] ?: return@forEach
        // Source pages are 1-based, and marks use 0-based page indices.
        inkByReadingPage.getOrPut(item.sourcePage - 1) { ArrayList() }
            .addAll(bucket.strokes.map { it.colorArgb })
    }
    val annotationMarks = PageMarks.aggregate(annotations.map { Triple(it.id, it.pageIndex, it.colorArgb) })
    return ReadingPages.readingMarks(
        PageMarks.merging(annotationMarks, PageMarks.fromInkPages(inkByReadingPage)),
    ) { mark -> sourceToReadingPage[mark.pageIndex + 1] }
}

/**
 * Quiet page indicator shown at the bottom while the chrome is hidden: reading page / page count and
 * the source page label, with a spoken description for screen readers.
 */
@Composable
fun ReadingPageIndicator(page: Int, pageCount: Int, sourcePage: Int, modifier: Modifier = Modifier) {
    // The floor of 1 keeps the indicator from showing "/ 0" before any page is counted.
    val total = pageCount.coerceAtLeast(1)
    val sourceLabel = stringResource(R.string.reading_page_source, sourcePage)
    val a11yDescription = stringResource(R.string.reading_page_indicator_a11y, page, total, sourcePage)
    val indicatorText = "$page / $total  ·  $sourceLabel"
    val bodySize = MaterialTheme.typography.labelSmall.fontSize
    val textColor = MaterialTheme.colorScheme.onSurfaceVariant.copy(alpha = 0.7f)
    Text(
        indicatorText,
        modifier = modifier
            .background(MaterialTheme.colorScheme.background.copy(alpha = 0.6f), CircleShape)
            .padding(horizontal = 8.dp, vertical = 3.dp)
            .semantics { contentDescription = a11yDescription },
        color = textColor,
        fontSize = bodySize,
        fontFamily = FontFamily.Monospace,
    )
}
