/*
 * Gives the measured size of an ink target, either a laid-out text block with its em sizes and
 * optional line-join basis, or a box that may be tied to a PDF page region. The private
 * constructor keeps subclasses to these two nested kinds, so a when over InkGeometry needs only
 * Text and Box.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.ink.InkDeviceRecord

sealed class InkGeometry private constructor(
    val width: Float,
    val height: Float,
) {
    class Text(
        val layout: ReadingTextLayout,
        val em: Float,
        val baseEm: Float,
        width: Float,
        height: Float,
        val basis: LineJoinBasis? = null,
    ) : InkGeometry(width, height)

    class Box(
        width: Float,
        height: Float,
        val page: Int? = null,
        val region: ReadingPdfBox? = null,
    ) : InkGeometry(width, height) {
        /** The card row for this box, or null when the region is missing or
         *  empty, or when the width, height or density is not positive. */
        fun cardRow(density: Float): InkDeviceRecord.Card? {
            val region = region?.takeIf { !it.isEmpty }
            if (region == null || width <= 0f || height <= 0f || density <= 0f) return null
            // Width and height are divided by density, so 300 at density 2 gives 150. Page and
            // region coordinates pass through unchanged, and page may be null.
            return InkDeviceRecord.Card(
                page,
                listOf(region.minX, region.minY, region.width, region.height),
                (width / density).toDouble(),
                (height / density).toDouble(),
            )
        }
    }
}
