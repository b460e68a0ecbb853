package com.bradania.zotero.reading

import androidx.compose.foundation.gestures.animateScrollBy
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.withFrameNanos
import com.bradania.zotero.reader.ReaderController
import kotlin.math.roundToInt

// Band of the viewport, as fractions of its height, in which a jumped-to line
// counts as shown.
private const val LANDING_TOP = 0.05F
private const val LANDING_BOTTOM = 0.85F

// Audible reading keeps the spoken line in a band of the viewport: above
// FOLLOW_TOP or past FOLLOW_BOTTOM, the column scrolls so the line lands
// FOLLOW_LAND of the viewport from the top.
private const val FOLLOW_TOP = 0.08F
private const val FOLLOW_BOTTOM = 0.75F
private const val FOLLOW_LAND = 0.25F

// Frames to wait for a line's measured top after jumping to its item.
private const val LINE_JUMP_FRAMES = 6

// Resolves a scroll target against the loaded items. While `partial` (more
// content is still due), a target that is not found waits instead of being
// unreachable, and an outline entry waits until a loaded item reaches its
// page. `linesOf` supplies text lines for matching outline headings.
fun resolveReadingScroll(
    target: ReadingScrollTarget,
    items: List<ReadingItem>,
    partial: Boolean,
    linesOf: (String) -> List<ReadingOutlineAnchor.Line>?,
): ReadingScrollResolution {
    val fallback: ReadingScrollResolution =
        if (partial) ReadingScrollResolution.Wait else ReadingScrollResolution.Unreachable

    // An index outside the loaded items is unreachable.
    fun at(index: Int, characterIndex: Int = 0): ReadingScrollResolution =
        items.getOrNull(index)?.let { ReadingScrollResolution.At(index, it.id, characterIndex) }
            ?: ReadingScrollResolution.Unreachable

    return when (target) {
        is ReadingScrollTarget.Page -> {
            val index = readingAnchorIndex(target.page, items, partial)
            if (index != null) at(index) else fallback
        }
        is ReadingScrollTarget.Outline -> {
            // Outline page indices are zero-based, source pages one-based.
            // While more is loading, wait until a loaded item reaches that page.
            val sourcePage = target.entry.pageIndex + 1
            // Once a loaded item reaches the page, the heading is matched even while more is
            // loading.
            if (partial && items.none { it.sourcePage >= sourcePage }) {
                ReadingScrollResolution.Wait
            } else {
                val anchor = ReadingOutlineAnchor.resolve(
                    title = target.entry.title,
                    page = sourcePage,
                    pointY = null,
                    items = items,
                    linesOf = linesOf,
                )
                if (anchor != null) {
                    at(anchor.itemIndex, anchor.characterIndex)
                } else {
                    // An unmatched heading is unreachable even while partial.
                    ReadingScrollResolution.Unreachable
                }
            }
        }
        is ReadingScrollTarget.Block -> {
            val index = items.indexOfFirst { it.id == target.id }
            if (index >= 0) {
                at(index, target.characterIndex)
            } else {
                fallback
            }
        }
    }
}

@Composable
fun ReadingScrollTargetEffect(
    controller: ReaderController?,
    column: ReadingColumnState,
    listState: LazyListState,
    navigator: ReadingNavigator,
    fileId: String? = null
) {
    // Seeds a resume target from the saved source page, once per controller.
    LaunchedEffect(controller) {
        if (controller != null && controller.readingScrollTarget == null) {
            val page = controller.readingSourcePage
            // Page 1 is the start of the column, so no resume target is needed.
            if (page > 1) {
                controller.readingScrollTarget = ReadingScrollTarget.Page(page, resume = true)
            }
        }
    }
    val target = controller?.readingScrollTarget
    // Keying on items and partial reruns a waiting target whenever more content loads.
    LaunchedEffect(target, column.items, column.partial, column.loadedFileId) {
        if (target == null) return@LaunchedEffect
        // Ignore loaded items that still belong to another file.
        if (fileId != null && column.loadedFileId != fileId) return@LaunchedEffect
        val items = column.items ?: return@LaunchedEffect
        // A resume target is dropped once the list has been scrolled away
        // from its start.
        if (target is ReadingScrollTarget.Page && target.resume &&
            (listState.firstVisibleItemIndex > 0 || listState.firstVisibleItemScrollOffset > 0)
        ) {
            controller?.readingScrollTarget = null
            return@LaunchedEffect
        }
        val resolution = navigator.show(target, items, column.sources, column.partial)
        // A waiting target is kept until more content has loaded.
        if (resolution != ReadingScrollResolution.Wait) {
            // At and Unreachable both clear the target, so each one is attempted only once.
            controller?.readingScrollTarget = null
        }
    }
}

// Scrolls to the item, then waits up to LINE_JUMP_FRAMES frames for the
// measured top of the line at characterIndex and scrolls to it.
suspend fun LazyListState.scrollToReadingAnchor(
    index: Int,
    itemId: String,
    characterIndex: Int,
    registry: ReadingTextRegistry,
) {
    scrollToItem(index)
    // The item top already is the anchor for character 0.
    if (characterIndex <= 0) return
    repeat(LINE_JUMP_FRAMES) {
        withFrameNanos { }
        // The line may not be measured yet; try again on the next frame.
        val offset = registry.lineTop(itemId, characterIndex)
        if (offset != null) {
            // The measured line top becomes the scroll offset, so the line starts at the viewport
            // top.
            scrollToItem(index, offset)
            return
        }
    }
}

// Whether the item's line at characterIndex lies within the landing band of
// the viewport.
fun LazyListState.showsReadingLine(
    index: Int,
    itemId: String,
    characterIndex: Int,
    registry: ReadingTextRegistry,
): Boolean {
    val layout = layoutInfo
    val viewport = layout.viewportEndOffset - layout.viewportStartOffset
    // Before the first layout the viewport has no height.
    if (viewport <= 0) return false
    val item = layout.visibleItemsInfo.firstOrNull { it.index == index } ?: return false
    // A line that is not measured yet counts as not shown; character index 0 uses the item top.
    val line = if (characterIndex > 0) registry.lineTop(itemId, characterIndex) ?: return false else 0
    val top = item.offset + line - layout.viewportStartOffset
    // For a 1000 px viewport the line must start between 50 and 850 px.
    return top in (viewport * LANDING_TOP).roundToInt()..(viewport * LANDING_BOTTOM).roundToInt()
}

// Keeps the spoken sentence within the follow band while the list is at rest.
// A visible item scrolls by the line's distance from the landing position; an
// item that is not laid out is jumped to first.
suspend fun LazyListState.followSpokenSentence(
    items: List<ReadingItem>,
    span: ReadAloudSpan,
    registry: ReadingTextRegistry,
    instant: Boolean,
) {
    // A scroll in progress, such as a drag, is not overridden.
    if (isScrollInProgress) return
    val index = items.indexOfFirst { it.id == span.blockId }
    if (index < 0) return
    val layout = layoutInfo
    val viewport = layout.viewportEndOffset - layout.viewportStartOffset
    val geometry = layout.visibleItemsInfo.firstOrNull { it.index == index }
    if (geometry != null) {
        val blockText = items[index].text
        val charCount = blockText?.length ?: 0
        // Measured line top, or an estimate proportional to the character
        // offset when the line has not been measured.
        val line = registry.lineTop(span.blockId, span.start)
            ?: if (charCount > 0) (span.start.toFloat() / charCount * geometry.size).roundToInt() else 0
        val spokenTop = geometry.offset + line - layout.viewportStartOffset
        if (spokenTop in (viewport * FOLLOW_TOP).roundToInt()..(viewport * FOLLOW_BOTTOM).roundToInt()) return
        // With a 1000 px viewport and the line at 900 px, the delta is 900 - 250 = 650, so the
        // line lands at 250 px.
        val delta = spokenTop - viewport * FOLLOW_LAND
        // `instant` skips the animation.
        if (instant) scrollBy(delta) else animateScrollBy(delta)
    } else {
        scrollToReadingAnchor(index, span.blockId, span.start, registry)
        // Pull back so the line lands FOLLOW_LAND of the viewport below the top.
        scrollBy(-viewport * FOLLOW_LAND)
    }
}
