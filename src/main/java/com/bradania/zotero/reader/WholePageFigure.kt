package com.bradania.zotero.reader

import android.graphics.Bitmap

/** Renders a whole page of the document as a bitmap. */
internal class WholePageFigure(
    private val structure: ReaderStructure,
) : suspend (Int) -> Bitmap? {
    /**
     * Delegates to the structure; a null bitmap passes through unchanged.
     */
    override suspend fun invoke(pageNumber: Int): Bitmap? =
        structure.wholePage(pageNumber)
}
