package com.bradania.zotero.reader

import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min

/**
 * A page-space rectangle using PDF user-space y-up coordinates (origin bottom-left).
 */
internal data class PageBox(
    val left: Float,
    val bottom: Float,
    val right: Float,
    val top: Float,
) {
    /**
     * Zero-width, zero-height and inverted boxes all count as empty.
     */
    val isEmpty: Boolean
        get() = right <= left || top <= bottom

    val traceBox: HighlightPenTrace.Box
        get() = HighlightPenTrace.Box(left, bottom, right, top)

    companion object {
        fun of(box: HighlightPenTrace.Box): PageBox =
            PageBox(box.minX, box.minY, box.maxX, box.maxY)

        /** Normalizes a RectF whose edges may be in either order. */
        fun of(rect: RectF): PageBox = PageBox(
            min(rect.left, rect.right), min(rect.top, rect.bottom),
            max(rect.left, rect.right), max(rect.top, rect.bottom),
        )
    }
}
