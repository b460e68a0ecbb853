package com.bradania.zotero.reading

import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * Reading-mode scroll choreography: the resolve → scroll → optional lead-in chain,
 * including the already-visible early-out.
 */
class ReadingNavigator(
    private val listState: LazyListState,
    private val registry: ReadingTextRegistry,
    private val scope: CoroutineScope,
) {
    /**
     * Resolves [target] and scrolls to it.
     *
     * @param leadPx when positive, scrolls back by that many pixels after reaching the line,
     *   leaving that much space above it.
     * @param keepIfVisible when true and the line is already on screen, do not scroll at all
     *   (preserves exactly where the reader was).
     */
    fun show(
        target: ReadingScrollTarget,
        items: List<ReadingItem>,
        sources: Map<String, SourceBlock>,
        partial: Boolean,
        leadPx: Float = 0f,
        keepIfVisible: Boolean = false,
    ): ReadingScrollResolution {
        val resolution = resolveReadingScroll(
            target,
            items,
            partial,
            sources.anchorLinesOf(),
        )
        if (resolution is ReadingScrollResolution.At) {
            // Scrolling runs in the coroutine, so show returns before it finishes. The caller gets
            // the resolution without waiting for the list to move.
            scope.launch {
                // Visibility is checked when the coroutine runs, not when show is called. If the
                // line is visible, both the anchor scroll and the lead-in are skipped.
                if (keepIfVisible && listState.showsReadingLine(
                        resolution.index,
                        resolution.itemId,
                        resolution.characterIndex,
                        registry,
                    )
                ) return@launch
                listState.scrollToReadingAnchor(
                    resolution.index,
                    resolution.itemId,
                    resolution.characterIndex,
                    registry,
                )
                // Negative scrollBy moves back toward the list start. This leaves leadPx of space
                // above the line, and happens only after the anchor scroll.
                if (leadPx > 0f) listState.scrollBy(-leadPx)
            }
        }
        // Returned for every outcome, including non-At ones, which cause no scroll.
        return resolution
    }

    /** Instant (non-animated) jump to an item and pixel offset. */
    fun jump(index: Int, offset: Int) {
        // Launched too, so jump returns before the list moves.
        scope.launch { listState.scrollToItem(index, offset) }
    }
}
