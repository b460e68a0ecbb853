package com.bradania.zotero.reading

import android.graphics.Bitmap
import android.graphics.RectF
import com.bradania.zotero.reader.ReadingFigureAction

/**
 * Figure crops for the reading view. Every source defaults to "no figure"
 * (null), so a source built without arguments offers nothing.
 */
internal class ReadingFigureSource(
    val image: suspend (sourcePage: Int, shownCaption: String) -> Bitmap? = { _, _ -> null },
    val region: suspend (sourcePage: Int, rect: RectF) -> Bitmap? = { _, _ -> null },
    val page: suspend (sourcePage: Int) -> Bitmap? = { null },
    /** Crop of an inline formula region on a page. */
    val inlineMath: suspend (sourcePage: Int, rect: RectF, pxPerPoint: Float) -> Bitmap? = { _, _, _ -> null },
    /**
     * Caption-anchored image box on a page. Null = no anchored figure on
     * this page.
     */
    val imageBounds: (sourcePage: Int, shownCaption: String) -> RectF? = { _, _ -> null },
    val onPin: ((ReadingItem) -> Unit)? = null,
    /** Handler for figure actions. Null when not wired. */
    val onFigureAction: ((ReadingFigureAction, ReadingItem) -> Unit)? = null,
) {
    /** Caption-anchored figure box of [item] (see [imageBounds]). */
    internal fun imageBox(item: ReadingItem): ReadingPdfBox? =
        imageBounds(item.sourcePage, item.shownCaption.orEmpty())?.let {
            ReadingPdfBox.of(it.left.toDouble(), it.bottom.toDouble(), it.right.toDouble(), it.top.toDouble())
        }
}
