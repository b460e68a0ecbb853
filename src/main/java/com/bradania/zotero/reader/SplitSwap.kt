package com.bradania.zotero.reader

/**
 * Pane placement for a split that may be swapped or laid out right-to-left.
 */
internal object SplitSwap {
    /** Which pane is drawn on screen-left. */
    fun paneOnScreenLeft(swapped: Boolean, rtl: Boolean): ReaderPane =
        (if (swapped) ReaderPane.RIGHT else ReaderPane.LEFT).let {
            // A swapped layout in RTL cancels out, so both flags true puts LEFT on screen-left.
            if (rtl) other(it) else it
        }

    fun other(pane: ReaderPane): ReaderPane = if (pane == ReaderPane.LEFT) ReaderPane.RIGHT else ReaderPane.LEFT

    /** The pane that remains when a split collapses to a single pane. */
    fun survivorOfCollapse(swapped: Boolean): ReaderPane = if (swapped) ReaderPane.RIGHT else ReaderPane.LEFT

    /**
     * The result of collapsing a mirrored split: the page left showing, and the memory of
     * the other pane's page for the next split.
     */
    data class MirrorCollapse(val singlePage: Int, val memory: SplitMemory)

    fun collapseMirror(
        focused: ReaderPane,
        swapped: Boolean,
        primaryPage: Int,
        secondaryPage: Int,
    ): MirrorCollapse {
        val onSecondMenu = focused == ReaderPane.RIGHT
        val singlePage = if (onSecondMenu) secondaryPage else primaryPage
        /**
         * The focus is the focused pane flipped when swapped. RIGHT focused and unswapped gives
         * RIGHT; swapped, it gives LEFT.
         */
        val focus = if (onSecondMenu == swapped) ReaderPane.LEFT else ReaderPane.RIGHT
        /**
         * The companion is always the page that is not left showing.
         */
        val companionPage = if (onSecondMenu) primaryPage else secondaryPage
        return MirrorCollapse(singlePage, SplitMemory(focus, companionPage))
    }

    /**
     * Which pane a gesture at [x] landed on, split at the divider's midpoint.
     * Without a split this is always [ReaderPane.LEFT].
     */
    fun paneAt(x: Float, dividerLeft: Int, dividerRight: Int, leftPane: ReaderPane, split: Boolean): ReaderPane =
        if (!split) ReaderPane.LEFT
        else if (x < (dividerLeft + dividerRight) / 2f) leftPane else other(leftPane)
}
