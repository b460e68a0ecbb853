/*
 * Maps reading-screen keyboard commands onto the search, text scale, selection, clipboard,
 * read-aloud, split view, scrolling, ink and bookmark state that it is handed. Each command
 * returns true when it acted and false when something it needs is missing, such as a controller,
 * items, a selection or search hits. The scroll commands launch on the given coroutine scope and
 * return true before the scroll runs. Both copy commands go through copySelection, which builds a
 * quoted passage from the selection and clears the selection only after the copy callback has run.
 * Escape unwinds one layer per press: read-aloud first, then the selection, then search.
 */
package com.bradania.zotero.reading

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import androidx.compose.foundation.gestures.scrollBy
import androidx.compose.foundation.lazy.LazyListState
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.QuotedPassage
import com.bradania.zotero.reader.ReaderController
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch

/**
 * scale is a snapshot of the text scale taken at construction, and scale() adds deltas to this
 * snapshot rather than to textScale's live value.
 */
internal class ReadingScreenKeyTarget(
    private val search: ReadingSearchState,
    private val searchOpen: MutableState<Boolean>,
    private val searchFocusPending: MutableState<Boolean>,
    private val showHit: (ReadingSearch.Hit) -> Unit,
    private val textScale: ReadingScaleState,
    private val scale: Float,
    private val controller: ReaderController?,
    private val selectionState: ReadingColumnSelectionState,
    private val column: ReadingColumnState,
    private val sources: Map<String, SourceBlock>,
    private val context: Context,
    private val onSendToTheme: ((ReadingThemeCapture) -> Unit)?,
    private val themeCapture: () -> ReadingThemeCapture?,
    private val items: List<ReadingItem>?,
    private val readAloud: ReadAloudController,
    private val nothingToRead: String,
    private val topItem: State<ReadingItem?>,
    private val statusLine: MutableState<String>,
    private val scope: CoroutineScope,
    private val listState: LazyListState,
    private val density: Float,
    private val markSelection: (String) -> Boolean,
    private val inkController: ReadingInkController?,
    private val selection: ReadingColumnSelection?,
) : ReadingKeyTarget {
    /**
     * Closing the search also clears its state, while opening only raises searchFocusPending. Both
     * branches return true.
     */
    override fun toggleFind(): Boolean {
        if (searchOpen.value) {
            searchOpen.value = false
            search.clear()
        } else {
            searchOpen.value = true
            searchFocusPending.value = true
        }
        return true
    }

    override fun stepMatch(delta: Int): Boolean {
        // With no hits there is nothing to step to, so the key is reported as not handled.
        if (search.hits.isEmpty()) {
            return false
        }
        // step can still return null; the elvis operator then returns false before showHit is
        // called.
        showHit(search.step(delta) ?: return false)
        return true
    }

    override fun scale(delta: Float, reset: Boolean): Boolean {
        // Reset goes straight to 1. Otherwise the snapshot plus delta is clamped to 0.7–2.2; for
        // example, 2.15 + 0.1 gives 2.2. The second argument, true, is passed to set as is.
        textScale.set(if (reset) 1f else (scale + delta).coerceIn(0.7f, 2.2f), true)
        return true
    }

    /** Copies the non-blank column selection as a passage, then clears the selection. */
    private fun copySelection(copy: (ReaderController, QuotedPassage) -> Unit): Boolean {
        val reader = controller ?: return false
        val selection = selectionState.selection ?: return false
        // An empty or whitespace-only selection returns false and leaves the selection in place.
        if (selection.isEmpty) return false
        // The text comes from the selection model between start and end. Page numbers come from
        // the selected spans, mapped through the column's items and the source blocks, and the
        // labels come from the reader.
        val passage = selectionState.model.pasteboardText(selection.start, selection.end)
        if (passage.isBlank()) return false
        copy(
            reader,
            QuotedPassage(
                text = passage,
                pages = ReadingText.pages(selectionState.spans, column.itemsById, sources),
                labels = reader.pageLabels,
            ),
        )
        // The selection is cleared only after the copy callback has run, so any failed check above
        // leaves it intact.
        selectionState.clear()
        return true
    }

    override fun copyWithPage(): Boolean =
        copySelection { reader, passage ->
            val clipboard = context.getSystemService(ClipboardManager::class.java)
            clipboard?.setPrimaryClip(ClipData.newPlainText("Bradania", passage.withPage))
            reader.noteCopiedWithPage(Analytics.Surface.READING, Analytics.Via.KEY)
            Unit
        }

    /**
     * The reader's copyWithCitation does the copying itself; this path only supplies the passage
     * and the keyboard-origin analytics tags.
     */
    override fun copyWithCitation(): Boolean =
        copySelection { reader, passage ->
            reader.copyWithCitation(passage, Analytics.Surface.READING, Analytics.Via.KEY)
        }

    /**
     * Only the first selected span's item is used. With no selection, or an unknown item, this
     * returns false. A source block missing from sources is passed as null, and the result is
     * whatever askAboutReadingSelection returns.
     */
    override fun similarPassages(): Boolean {
        val reader = controller
        val first = selectionState.spans.firstOrNull()
        val item = first?.let { column.itemsById[it.itemId] }
        return if (reader == null || item == null) {
            false
        } else {
            reader.similar.askAboutReadingSelection(item, sources[item.sourceBlockId])
        }
    }

    /**
     * This needs both a send callback and a non-null capture, and the selection is cleared only
     * after the capture has been sent.
     */
    override fun sendToTheme(): Boolean {
        val send = onSendToTheme ?: return false
        val capture = themeCapture() ?: return false
        send(capture)
        selectionState.clear()
        return true
    }

    /**
     * This works as a toggle: an active read-out is stopped; otherwise every item becomes a block
     * and read-out starts. It returns true even when start fails, after putting nothingToRead into
     * the status line.
     */
    override fun readAloud(): Boolean {
        val list = items ?: return false
        if (readAloud.isActive) {
            readAloud.stop()
        } else {
            val start = list.map { ReadAloudBlock(it.id, it.type, it.text, it.continuesIntoNext) }
            // The origin is the id of the item at the top of the view, or null if there is none.
            val origin = topItem.value?.id
            // A selection starts read-out at its first span.
            val selectedItem = selectionState.spans.firstOrNull()
            // This is a pair of the first span's item id and its start offset, or null when
            // nothing is selected.
            val selectionStart = selectedItem?.let { it.itemId to it.start }
            if (!readAloud.start(start, origin, selectionStart)) statusLine.value = nothingToRead
        }
        return true
    }

    override fun toggleSplit(): Boolean {
        val reader = controller
        // The split can only be toggled when the reader offers it, and the new state is persisted.
        return if (reader == null || !reader.readingSplitOffered) {
            false
        } else {
            reader.setReadingSplit(shown = !reader.readingSplit, persist = true)
            true
        }
    }

    override fun scrollScreens(share: Float): Boolean {
        if (items == null) {
            return false
        }
        // share is a fraction of the viewport height in pixels. For example, 0.5 on a 2000 px
        // viewport scrolls 1000 px, and a negative share scrolls up.
        scope.launch { listState.scrollBy(listState.layoutInfo.viewportSize.height * share) }
        return true
    }

    override fun scrollLines(direction: Int): Boolean {
        if (items == null) {
            return false
        }
        // One line counts as 60 density-scaled units; at density 3 with direction -1, that is 180
        // px upward.
        scope.launch { listState.scrollBy(density * 60f * direction) }
        return true
    }

    override fun top(): Boolean {
        if (items == null) {
            return false
        }
        scope.launch { listState.scrollToItem(0) }
        return true
    }

    override fun bottom(): Boolean {
        val list = items ?: return false
        // lastIndex is -1 for an empty list, so it is clamped to 0.
        scope.launch { listState.scrollToItem(list.lastIndex.coerceAtLeast(0)) }
        return true
    }

    /**
     * This delegates entirely; the result is whatever markSelection returns for the given kind.
     */
    override fun markup(kind: String): Boolean = markSelection(kind)

    /**
     * Both pen and eraser need an ink controller that reports itself available, and toggle
     * receives the matching tool.
     */
    override fun togglePen(): Boolean {
        val ink = inkController
        return if (ink == null || !ink.available) {
            false
        } else {
            ink.toggle(ReadingInkController.Tool.PEN)
            true
        }
    }

    override fun toggleEraser(): Boolean {
        val ink = inkController
        return if (ink == null || !ink.available) {
            false
        } else {
            ink.toggle(ReadingInkController.Tool.ERASER)
            true
        }
    }

    /**
     * This toggles a bookmark on the item at the top of the view. The excerpt falls back to the
     * caption text, then to an empty string.
     */
    override fun bookmark(): Boolean {
        val item = topItem.value ?: return false
        val reader = controller ?: return false
        reader.toggleReadingBookmark(
            blockId = item.id,
            excerpt = item.text ?: item.captionText.orEmpty(),
            sourcePage = item.sourcePage,
        )
        return true
    }

    /**
     * The selection branch tests the selection passed at construction, not selectionState's
     * current value. Only the first case that applies is dismissed.
     */
    override fun escape(): Boolean =
        when {
            readAloud.isActive -> {
                readAloud.stop()
                true
            }

            selection != null -> {
                selectionState.clear()
                true
            }

            searchOpen.value -> {
                searchOpen.value = false
                search.clear()
                true
            }

            else -> false
        }
}
