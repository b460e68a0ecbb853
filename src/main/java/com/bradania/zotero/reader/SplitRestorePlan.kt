package com.bradania.zotero.reader

/**
 * The page arithmetic for entering split.
 */
internal object SplitRestorePlan {
    /** The entry pages, clamped to the document.
     *
     *  With [linked], both panes open on [current] regardless of [mode]. */
    fun pages(
        mode: SplitRestore,
        current: Int,
        pageCount: Int,
        memory: SplitMemory?,
        linked: Boolean = false,
    ): SplitPages {
        // Clamps to the last page when the page count is known, otherwise only to zero.
        fun clamped(page: Int): Int =
            if (pageCount > 0) page.coerceIn(0, pageCount - 1) else page.coerceAtLeast(0)

        // Linked panes show the same page on purpose, so avoidDuplicate is not applied here. Only
        // the focus pane depends on mode.
        if (linked) {
            val focus = when (mode) {
                SplitRestore.REMEMBER_COMPANION -> memory?.focus ?: ReaderPane.LEFT
                SplitRestore.FOCUS_PLUS_NEXT -> ReaderPane.LEFT
            }
            return SplitPages(clamped(current), clamped(current), focus)
        }
        return when (mode) {
            // Current page stays in the remembered focus pane; the companion comes from
            // memory, or else the neighbouring page on the companion's side.
            SplitRestore.REMEMBER_COMPANION -> {
                val focus = memory?.focus ?: ReaderPane.LEFT
                val remembered = memory?.companionPage
                val pages =
                    if (focus == ReaderPane.RIGHT) {
                        // With focus RIGHT, current 5 and no memory, the panes are left 4 and
                        // right 5. At current 0 the left pane clamps to 0 as well, and
                        // avoidDuplicate then moves it to 1.
                        SplitPages(
                            clamped(remembered ?: (current - 1)),
                            current,
                            focus,
                        )
                    } else {
                        SplitPages(
                            current,
                            clamped(remembered ?: (current + 1)),
                            focus,
                        )
                    }
                // A remembered companion can equal the current page, so this check is needed even
                // when memory exists.
                avoidDuplicate(pages, pageCount)
            }
            // Current page on the left, next page on the right; on the last page the
            // pair shifts back by one so both panes differ.
            SplitRestore.FOCUS_PLUS_NEXT -> {
                val first = clamped(current)
                val second = clamped(first + 1)
                // On the last page of ten, first and second both clamp to 9, so the pair becomes 8
                // and 9. A one-page document keeps 0 and 0.
                if (second == first && pageCount > 1) {
                    SplitPages(clamped(first - 1), first, ReaderPane.LEFT)
                } else {
                    SplitPages(first, second, ReaderPane.LEFT)
                }
            }
        }
    }

    /** When both panes show the same page, moves the non-focus pane to a neighbouring page.
     *  Skipped on one-page documents. */
    private fun avoidDuplicate(pages: SplitPages, pageCount: Int): SplitPages {
        if (pageCount == 1 || pages.left != pages.right) return pages
        // An unknown page count leaves the document unbounded above, so only zero limits the step.
        val last = if (pageCount > 0) pageCount - 1 else Int.MAX_VALUE
        // Prefer the page before a right-focused pane and the page after a left-focused one,
        // falling back to the other direction at the document's ends.
        if (pages.focus == ReaderPane.RIGHT) {
            // A right-focused pane on page 0 has no page before it, so the left pane takes page 1
            // unless 0 is also the last page.
            val adjacent = if (pages.right > 0) pages.right - 1 else minOf(pages.right + 1, last)
            return pages.copy(left = adjacent)
        } else {
            // A left-focused pane on the last page takes the page before it, or stays on 0.
            val adjacent = if (pages.left < last) pages.left + 1 else maxOf(0, pages.left - 1)
            return pages.copy(right = adjacent)
        }
    }
}
