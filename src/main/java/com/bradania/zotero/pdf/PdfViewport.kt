/*
 * Holds a page's zoom and pan in a view, plus a factory that fits and centers the whole page.
 */
package com.bradania.zotero.pdf

import android.util.Size

data class PdfViewport(
    val pageIndex: Int,
    val scale: Float,
    val offsetX: Float,
    val offsetY: Float,
    val width: Int,
    val height: Int,
) {

    companion object {

        fun fit(pageIndex: Int, pageSize: Size, viewWidth: Int, viewHeight: Int): PdfViewport {
            // The smaller ratio keeps both sides inside the view; e.g. a 600x800 page in a
            // 1200x1200 view gives scale 1.5, so offsetX is -150 and offsetY is 0.
            val scale = minOf(
                viewWidth.toFloat() / pageSize.width,
                viewHeight.toFloat() / pageSize.height,
            )
            return PdfViewport(
                pageIndex = pageIndex,
                scale = scale,
                offsetX = -(viewWidth - pageSize.width * scale) / 2f,
                offsetY = -(viewHeight - pageSize.height * scale) / 2f,
                width = viewWidth,
                height = viewHeight,
            )
        }
    }
}
