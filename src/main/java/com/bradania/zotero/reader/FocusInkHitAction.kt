package com.bradania.zotero.reader

import com.bradania.zotero.search.LibraryTextIndex

/** Focuses one ink search hit in the reader. */
internal class FocusInkHitAction(
    private val controller: ReaderController,
    private val hit: LibraryTextIndex.InkHit,
) : () -> Unit {
    /**
     * Each call refocuses the same hit captured at construction.
     */
    override fun invoke() = controller.focusInkHit(hit)
}
