package com.bradania.zotero.pdf

import android.graphics.RectF
import android.util.Size

/** Page frames in document space, keyed by page index, and the scroll mode they are laid out
 *  for. */
class PageLayout private constructor(
    val mode: ScrollMode, val frames: Map<Int, RectF>, val bounds: RectF,
) {
    val pages: List<Int> get() = frames.keys.sorted()

    /** The viewport that renders [page] on screen, given the reader's [doc] view. */
    fun viewportFor(page: Int, doc: DocViewport): PdfViewport? {
        // Pages missing from the layout have no viewport.
        val f = frames[page] ?: return null
        // The page's viewport offset is the document offset less the page's scaled origin: a page
        // at top 1000 with scale 2 and doc offsetY 2500 gets offsetY 500.
        return PdfViewport(
            page,
            doc.scale,
            doc.offsetX - f.left * doc.scale,
            doc.offsetY - f.top * doc.scale,
            doc.width,
            doc.height,
        )
    }

    /** [page] placed in view space (scaled doc space minus the scroll offset). */
    fun frameInView(page: Int, doc: DocViewport): RectF? {
        // View position is the scaled document position minus the scroll offset: top 1000, scale 2
        // and offsetY 2500 give -500, above the view.
        val f = frames[page] ?: return null
        return RectF(
            f.left * doc.scale - doc.offsetX,
            f.top * doc.scale - doc.offsetY,
            f.right * doc.scale - doc.offsetX,
            f.bottom * doc.scale - doc.offsetY,
        )
    }

    /** Pages intersecting the view, in document order. */
    fun visiblePages(doc: DocViewport): List<Int> {
        val view = RectF(0f, 0f, doc.width.toFloat(), doc.height.toFloat())
        // RectF.intersects is strict, so a page that only touches the view's edge does not count
        // as visible.
        return pages.filter { val box = frameInView(it, doc); box != null &&
            RectF.intersects(box, view) }
    }

    /** The page displayed under a view-space point; null for points outside every page. */
    fun pageAt(doc: DocViewport, viewX: Float, viewY: Float): Int? = pages.firstOrNull {
        // Right and bottom edges are exclusive, and where frames overlap the lowest page index
        // wins.
        frameInView(it, doc)?.contains(viewX, viewY) == true
    }

    /** The page covering the largest area of the view, or null if no page shows. */
    fun dominantPage(doc: DocViewport): Int? {
        val view = RectF(0f, 0f, doc.width.toFloat(), doc.height.toFloat())
        var best = 0f
        var dominant: Int? = null
        for (page in pages) {
            // intersect clips box to the view in place and reports false when they do not overlap.
            val box = RectF(frameInView(page, doc) ?: continue)
            if (box.intersect(view)) {
                val area = box.width() * box.height()
                // Strictly greater, so on equal areas the earlier page stays, and a page with zero
                // visible area is never chosen.
                if (area > best) {
                    dominant = page
                    best = area
                }
            }
        }
        return dominant
    }

    companion object {
        /** Space between column-mode pages. */
        const val COLUMN_GAP = 8f

        /** Distance between the two sheets of a spread. */
        const val SPREAD_GAP = 6f

        /** Two pages side by side when the view is wider than tall and there is more than one
         *  page. */
        fun twoUp(viewWidth: Float, viewHeight: Float, pageCount: Int): Boolean =
            viewWidth > viewHeight && pageCount > 1

        /** Screen geometry for [sizes]: page [first] at its real size, and page [first]+1 beside
         *  it when [twoUp]. */
        fun screen(first: Int, sizes: List<Size>, twoUp: Boolean): PageLayout {
            val frames = LinkedHashMap<Int, RectF>()
            // A first index outside sizes yields an empty paged layout with zero bounds.
            val width = sizes.getOrNull(first)?.width?.toFloat() ?: return PageLayout(
                ScrollMode.PAGED, emptyMap(), RectF())
            frames[first] = RectF(0f, 0f, width, sizes[first].height.toFloat())
            val second = first + 1
            if (twoUp && second < sizes.size) {
                // The second sheet starts one gap past the first: a 600-wide first page puts it at
                // 606.
                val left = width + SPREAD_GAP
                frames[second] = RectF(
                    left, 0f, left + sizes[second].width, sizes[second].height.toFloat())
            }
            // The mode follows the flag even when the spread's second page does not exist.
            val mode = if (twoUp) ScrollMode.HORIZONTAL else ScrollMode.PAGED
            return PageLayout(mode, frames, union(frames.values))
        }

        /** One centered column in document order. */
        fun column(sizes: List<Size>): PageLayout {
            val frames = LinkedHashMap<Int, RectF>()
            var top = 0f
            // With no sizes the width is 0, no frames are made and the bounds stay at zero.
            val width = sizes.maxOfOrNull { it.width } ?: 0
            sizes.forEachIndexed { index, size ->
                val left = (width - size.width) / 2f
                frames[index] = RectF(left, top, left + size.width, top + size.height)
                // Heights 800 and 800 give tops 0 and 808; the gap after the last page is not in
                // the bounds.
                top += size.height + PageLayout.COLUMN_GAP
            }
            return PageLayout(ScrollMode.VERTICAL, frames, union(frames.values))
        }

        /**
         * Seeding from the first frame keeps the bounds to the frames alone; no frames leaves all
         * zeros.
         */
        private fun union(frames: Collection<RectF>): RectF = RectF().also { u ->
            frames.forEachIndexed { index, r -> if (index == 0) u.set(r) else u.union(r) }
        }
    }
}
