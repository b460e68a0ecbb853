package com.bradania.zotero.pdf

/**
 * How pages are arranged for scrolling.
 */
enum class ScrollMode {
    /** One page at a time. */
    PAGED,

    /** Pages stacked top to bottom. */
    VERTICAL,

    /** Pages side by side, left to right. */
    HORIZONTAL,
}
