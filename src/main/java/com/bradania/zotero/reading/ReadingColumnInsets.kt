package com.bradania.zotero.reading

/**
 * Space the reading column keeps clear at its edges, for something occupying the pane beside it.
 */
data class ReadingColumnInsets(
    /** Space the leading edge keeps. */
    val leading: Float = 0f,
    /** Space the trailing edge keeps. */
    val trailing: Float = 0f,
    /**
     * Whether the occupier takes layout space rather than standing over the content; when it
     * stands over the content, the column shifts to sit centred in the visible space.
     */
    val stepsAside: Boolean = true,
) {
    /** How far to shift the column so it sits centred in the *visible* space. */
    val placementShift: Float
        get() = if (stepsAside) 0f else (trailing - leading) / 2f

    /** Reading width inside [paneWidth] with one [gutter] on each side, capped at [maxWidth]. */
    fun columnWidth(paneWidth: Float, gutter: Float, maxWidth: Float): Float =
        minOf(maxWidth, paneWidth - 2f * gutter - leading - trailing)

    /**
     * Centres the column between the insets, which is already the visible space. For example, with
     * pane 1000, gutter 16, max 600, trailing 200 and stepsAside false: width 600, start 16 + 84
     * = 100.
     */
    fun columnStart(paneWidth: Float, gutter: Float, maxWidth: Float): Float {
        val width = columnWidth(paneWidth, gutter, maxWidth)
        return gutter + leading + (paneWidth - 2f * gutter - leading - trailing - width) / 2f
    }
}
