package com.bradania.zotero.reading

/** `anchor`/`focus` are global character offsets. */
internal data class ReadingColumnSelection(val anchor: Int, val focus: Int) {
    /**
     * Anchor exceeds focus after a backward drag; start and end always give the ordered range.
     */
    val start: Int get() = minOf(anchor, focus)
    val end: Int get() = maxOf(anchor, focus)
    val isEmpty: Boolean get() = start == end

    companion object {
        /**
         * Given a drag from [anchorStart, anchorEnd) and the focus word [focusWordStart,
         * focusWordEnd), decide the expanded selection: if the focus is at or after the
         * anchor word start, the selection is anchored at anchorStart; otherwise it anchors at
         * anchorEnd so the drag direction flips.
         */
        fun extendByWord(
            anchorStart: Int,
            anchorEnd: Int,
            focus: Int,
            focusWordStart: Int,
            focusWordEnd: Int
        ): ReadingColumnSelection =
            if (focus >= anchorStart) {
                ReadingColumnSelection(anchorStart, maxOf(anchorEnd, focusWordEnd))
            } else {
                // Backward example: anchor word [10,15) and focus word [3,7) give (15, 3),
                // covering 3..15.
                ReadingColumnSelection(anchorEnd, minOf(anchorStart, focusWordStart))
            }
    }
}
