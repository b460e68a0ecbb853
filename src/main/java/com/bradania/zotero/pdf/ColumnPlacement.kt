package com.bradania.zotero.pdf

/** Scroll offsets that place a page in a column pane. */
internal object ColumnPlacement {

    /** The scroll offset for a page: a page taking at least half of the view (less the inset)
     *  is placed at the top inset, a shorter one is centred in the view. */
    fun offsetShowingAsCurrent(
        pageTop: Float,
        pageHeight: Float,
        scale: Float,
        viewHeight: Float,
        inset: Float,
    ): Float {
        val pageOnScreen = pageHeight * scale
        // With view 1000 and inset 40 the bound is 480 screen units, so a 500-unit page goes to
        // the top inset.
        return if (pageOnScreen >= (viewHeight - inset) / 2f) {
            topInset(pageTop, scale, inset)
        } else {
            // Lines up the page's middle with the view's middle; this can be negative near the
            // document's start.
            pageTop * scale + pageOnScreen / 2f - viewHeight / 2f
        }
    }

    /** The offset that puts the page's top [inset] below the view's top. */
    fun topInset(pageTop: Float, scale: Float, inset: Float): Float = pageTop * scale - inset
}
