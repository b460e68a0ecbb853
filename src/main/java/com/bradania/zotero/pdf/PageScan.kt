package com.bradania.zotero.pdf

import android.graphics.RectF

/** What one pass over a page's contents yields: the reading lines, the character text they came
 *  from, what it paints, the page box, and whether the text came through the core's glyphs. */
class PageScan(val lines: List<ReadingLine>, val rawText: String, val paintedRects: PaintOps?,
    val pageBox: RectF? = null, val throughCoreGlyphs: Boolean = false,
    /** Per-character glyph records of the page; null when not available. */
    val characterGlyphs: IntArray? = null) {
    companion object {
        /**
         * Shared result with no lines, no text, no paint record and no page box.
         */
        val EMPTY = PageScan(emptyList(), "", null)
    }
}
