package com.bradania.zotero.ui

/**
 * Where the two-column split goes on a vertical separating fold.
 *
 * Pure geometry — no Compose types.
 */
object FoldSplit {

    /**
     * Minimum width of each column, in dp.
     */
    const val MIN_PANE_DP = 160

    /** The hinge as a gap between the two panes, in the host's pixels. */
    data class Divider(
        val startPx: Int,
        val widthPx: Int,
    )

    /**
     * The divider for this host window, or `null` when there is no vertical
     * separating fold or one of the two columns comes out narrower than
     * [minPanePx].
     *
     * [host] and [posture] must use the same coordinate space.
     */
    fun resolve(host: FoldRect?, posture: FoldPosture?, minPanePx: Int): Divider? {
        if (host == null || posture == null) return null
        if (!posture.vertical || !posture.separating) return null

        /**
         * Shifts the fold into host-relative pixels. For example, a host with left 100 and a fold
         * spanning 980..1000 gives startPx 880 and endPx 900.
         */
        val startPx = posture.bounds.left - host.left
        val endPx = posture.bounds.right - host.left

        val leftWidth = startPx
        /**
         * With that host 1800 wide, the right column is 900.
         */
        val rightWidth = host.width - endPx
        if (leftWidth < minPanePx || rightWidth < minPanePx) return null

        /**
         * A fold with zero width still gets a divider 1 pixel wide.
         */
        return Divider(startPx = startPx, widthPx = (endPx - startPx).coerceAtLeast(1))
    }

    /** Width of the leading (left) or trailing (right) column for [divider]. */
    fun sideWidthPx(host: FoldRect, divider: Divider, sideLeading: Boolean): Int =
        if (sideLeading) divider.startPx
        else host.width - divider.startPx - divider.widthPx
}
