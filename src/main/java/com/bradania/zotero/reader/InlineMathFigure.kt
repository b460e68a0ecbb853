package com.bradania.zotero.reader

import android.graphics.Bitmap
import android.graphics.RectF

/** Renders the inline formula mask for a region of a page. */
internal class InlineMathFigure(
    private val structure: ReaderStructure,
) : suspend (Int, RectF, Float) -> Bitmap? {
    /**
     * Arguments go to the structure in the same order, and a null mask passes through unchanged.
     */
    override suspend fun invoke(pageNumber: Int, rect: RectF, brightness: Float): Bitmap? =
        structure.inlineMathMask(pageNumber, rect, brightness)
}
