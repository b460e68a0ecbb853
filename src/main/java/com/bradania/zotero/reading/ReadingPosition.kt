package com.bradania.zotero.reading

import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.State
import androidx.compose.runtime.derivedStateOf
import androidx.compose.runtime.remember
import androidx.compose.runtime.snapshotFlow

import com.bradania.zotero.reader.ReaderController

import kotlinx.coroutines.flow.SharingStarted
import kotlinx.coroutines.flow.debounce
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.emitAll
import kotlinx.coroutines.flow.emptyFlow
import kotlinx.coroutines.flow.map
import kotlinx.coroutines.flow.shareIn
import kotlinx.coroutines.flow.transformLatest
import kotlinx.coroutines.launch

/**
 * Keeps the source column in step with the part being read.
 *
 * The anchor is the top part in the Lesespalte. Two things follow it:
 *
 *  - the page *being read*, noted on the controller for the page indicator,
 *    read from the visible item and debounced only against scroll jitter;
 *  - the source area of the anchor on its page, revealed once the scroll
 *    settles, and only while the split is showing.
 *
 * Both read the *same* shared top item.
 */

/**
 * The debounce period of the source-follow step: it fires roughly when the
 * scroll ends.
 */
private const val READING_FOLLOW_DEBOUNCE_MS = 250L

/**
 * Debounce for the Lesespalte page indicator (see [ReadingPositionEffect]).
 */
private const val SOURCE_PAGE_DEBOUNCE_MS = 300L

/**
 * How much of a part's height must be visible for it to count as the part
 * being read: half its height, but never more than this many pixels, so tall
 * parts such as figure cards count once this much of them is in view.
 *
 * LazyListState.firstVisibleItemIndex already counts an item from a single
 * visible pixel on, which would report a part that has almost left the view.
 */
const val TOP_ITEM_MIN_VISIBLE_PX = 96

/**
 * The index the anchor points to: the first reading part not before
 * [targetPage]; failing that, the first part of any kind not before it.
 *
 * Figure cards are skipped in the first pass, so that a figure card alone
 * does not swing the anchor; one is taken only when no reading part from the
 * target page on remains.
 *
 * Without a match at all: [requireReach] gives null, otherwise the index of
 * the last part.
 */
internal fun readingAnchorIndex(
    targetPage: Int,
    items: List<ReadingItem>,
    requireReach: Boolean = false,
): Int? = items
    .indexOfFirst { !it.isFigureCard && it.sourcePage >= targetPage }
    .takeIf { it >= 0 }
    ?: items.indexOfFirst { it.sourcePage >= targetPage }.takeIf { it >= 0 }
    ?: if (requireReach) null else items.indices.lastOrNull()

/**
 * The part being read from the viewport: the first of [visible] (in scroll
 * order) whose index is below [itemCount].
 *
 * The anchoring part must be considerably in view: a short part from half
 * its height, a tall one from [TOP_ITEM_MIN_VISIBLE_PX]. Only when no part
 * qualifies does the first visible part do, however faintly.
 *
 * All offsets are viewport-relative; [viewportStart] is subtracted from them.
 */
internal fun topReadingIndex(
    visible: List<RowExtent>,
    viewportStart: Int,
    itemCount: Int,
): Int? {
    // This measures how far the part reaches below the viewport start. For example, a 60 px part
    // needs 30 px in view, while a 400 px part needs 96 px. A part with offset -350 and size 400
    // shows only 50 px, so it is passed over.
    val inView = visible.firstOrNull { item ->
        item.index < itemCount &&
            item.offset + item.size - viewportStart >=
                minOf(item.size / 2, TOP_ITEM_MIN_VISIBLE_PX)
    }
    // This gives null only when no visible row is below itemCount.
    return (inView ?: visible.firstOrNull { it.index < itemCount })?.index
}

/** The part in the Lesespalte's viewport ([topReadingIndex]). */
internal fun topReadingItem(
    listState: LazyListState,
    items: List<ReadingItem>,
): ReadingItem? {
    val info = listState.layoutInfo
    val visible = info.visibleItemsInfo.map {
        RowExtent(it.index, it.offset, it.size)
    }
    return topReadingIndex(visible, info.viewportStartOffset, items.size)
        ?.let(items::getOrNull)
}

/**
 * The part currently in the Lesespalte's viewport, tracked live.
 *
 * Derived state: readers are invalidated only when the top part changes,
 * not on every scroll frame.
 */
@Composable
internal fun rememberTopReadingItem(
    listState: LazyListState,
    column: ReadingColumnState,
): State<ReadingItem?> = remember(listState, column) {
    derivedStateOf {
        column.items?.let { topReadingItem(listState, it) }
    }
}

/**
 * Keeps the Lesespalte and the source in one reading rhythm:
 *
 *  - the page being read is noted on the controller, unless a reading
 *    scroll target is pending;
 *  - while the split is showing, the source area of the top part is
 *    revealed once the scroll settles (see [READING_FOLLOW_DEBOUNCE_MS]).
 *
 * Silent when there are no items or no controller.
 */
@Composable
internal fun ReadingPositionEffect(
    controller: ReaderController?,
    column: ReadingColumnState,
    topItem: () -> ReadingItem?,
) {
    val items = column.items
    // A new item list or controller cancels both followers and the shared flow, then restarts
    // them.
    LaunchedEffect(items, controller) {
        if (items == null || controller == null) return@LaunchedEffect

        // One upstream viewport reading, shared by both followers.
        val top = snapshotFlow { topItem() }
            .distinctUntilChanged()
            .shareIn(this, SharingStarted.Eagerly, replay = 1)

        // Page indicator: the visible part's source page, stable within a
        // page, debounced only against per-frame jitter.
        launch {
            // distinctUntilChanged comes before debounce so that top items on the same page do not
            // keep restarting the timer.
            top.map { it?.sourcePage }
                .distinctUntilChanged()
                .debounce(SOURCE_PAGE_DEBOUNCE_MS)
                .collect { page ->
                    if (page != null && controller.readingScrollTarget == null) {
                        // While a scroll target is pending, the pages passed on the way are not
                        // noted.
                        controller.noteReadingSourcePage(page)
                    }
                }
        }

        // transformLatest cancels the debounced follow as soon as the split turns off. When the
        // split turns on, the replayed top item starts the follow at once, so it does not wait for
        // the next scroll.
        snapshotFlow { controller.readingSplit }
            .transformLatest { on ->
                emitAll(
                    if (on) top.debounce(READING_FOLLOW_DEBOUNCE_MS)
                    else emptyFlow()
                )
            }
            .collect { item ->
                if (item == null) return@collect
                // Skip a single follow step when asked to, then follow as usual.
                if (controller.suppressNextReadingFollow) {
                    // The flag is cleared before returning, so exactly one settled item is skipped
                    // and the next one is followed.
                    controller.suppressNextReadingFollow = false
                    return@collect
                }
                // sourcePage counts from 1 and the page index from 0, so source page 3 reveals
                // page index 2.
                val pageIndex = item.sourcePage - 1
                // This is the lowest line bottom of the part's source block on that page. It is
                // null when the block is unknown or has no line on that page, and the reveal then
                // gets no line position.
                val lastWebLine = column.sources[item.sourceBlockId]?.lines
                    ?.filter { it.pageIndex == pageIndex }
                    ?.maxOfOrNull { it.box.maxY }
                controller.revealReadingSource(pageIndex, lastWebLine?.toFloat())
            }
    }
}
