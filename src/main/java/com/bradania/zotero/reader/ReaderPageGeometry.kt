package com.bradania.zotero.reader

import android.graphics.Matrix
import android.graphics.PointF
import com.bradania.zotero.pdf.DocViewport
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PageLayout
import com.bradania.zotero.pdf.PdfViewport

/**
 * The reader's spatial model: which PDF point sits under which screen point.
 *
 * The caller supplies the document and the current viewport, which keeps the chain
 * `PDF point -> page-unit matrix -> zoom -> scroll -> touch` in exactly one place.
 *
 * Page-unit matrices are cached per page once computed.
 */
class ReaderPageGeometry {

    /** The page layout used to place pages in the viewport. */
    var layout: PageLayout? = null

    /** Scroll and size of the visible surface. */
    var viewport: DocViewport? = null

    /**
     * Keyed by page index. An entry is added only when sampling succeeds, and nothing shown ever
     * removes one.
     */
    private val unitMatrices = HashMap<Int, Matrix>()

    val scale: Float? get() = viewport?.scale

    /** [page] laid out for the current viewport, or null while nothing has fitted yet. */
    fun viewportFor(page: Int): PdfViewport? =
        viewport?.let { layout?.viewportFor(page, it) }

    /** Which laid-out page is under the view point, or null between pages / before layout. */
    fun pageAt(viewX: Float, viewY: Float): Int? {
        val v = viewport ?: return null
        return layout?.pageAt(v, viewX, viewY)
    }

    /** The pages worth drawing for the current viewport; empty before layout. */
    fun visiblePages(): List<Int> {
        val v = viewport ?: return emptyList()
        return layout?.visiblePages(v).orEmpty()
    }

    /**
     * Warms the matrix cache for [pages] so the synchronous queries below answer
     * from memory.
     */
    suspend fun prepare(doc: OpenPdfDocument, pages: List<Int>) {
        for (page in pages) unitMatrix(doc, page)
    }

    private suspend fun unitMatrix(doc: OpenPdfDocument, page: Int): Matrix? =
        unitMatrices.getOrPut(page) {
            // Sample the page at a fixed scale with no offset, then scale back down
            // to get the per-page-unit matrix.
            val oneUnit = PdfViewport(page, SAMPLE_SCALE, 0f, 0f, 0, 0)
            // 0.1 is 1/SAMPLE_SCALE, so both must change together. A point landing at 50 when
            // sampled at scale 10 becomes 5 per unit. The return null leaves unitMatrix entirely,
            // so a failed page is not cached and the next call retries it.
            doc.pageToViewMatrix(oneUnit)?.also { it.postScale(0.1f, 0.1f) }
                ?: return null
        }

    /** The page -> view transform for an already-prepared [page], or null if not prepared. */
    fun pageToView(page: Int): Matrix? {
        // Stays synchronous by answering only from the cache. Pages that were never prepared get
        // null here instead of being computed.
        val unit = unitMatrices[page] ?: return null
        val vp = viewportFor(page) ?: return null
        return viewMatrix(unit, vp)
    }

    /**
     * The page -> view transform of every currently-visible page that has already been
     * [prepare]d.
     */
    fun visiblePageToView(): Map<Int, Matrix> =
        visiblePages().mapNotNull { page -> pageToView(page)?.let { page to it } }.toMap()

    /** Screen -> page-point for the page under the view point, or null. */
    fun pagePointAt(viewX: Float, viewY: Float): PagePoint? =
        pageAt(viewX, viewY)?.let { page -> pagePointOn(page, viewX, viewY)?.let { PagePoint(page, it) } }

    /** Screen -> page-point onto a known [page], or null. No layout or document work. */
    fun pagePointOn(page: Int, viewX: Float, viewY: Float): PointF? {
        // Null also when the composed matrix cannot be inverted, for example at a zoom of 0.
        val toPage = pageToView(page)?.inverted() ?: return null
        val pts = floatArrayOf(viewX, viewY)
        toPage.mapPoints(pts)
        return PointF(pts[0], pts[1])
    }

    /**
     * [pagePointOn] for a page that may not have been [prepare]d; warms it first.
     */
    suspend fun pagePoint(doc: OpenPdfDocument, page: Int, viewX: Float, viewY: Float): PointF? {
        // The cache must be warm first, because pagePointOn only reads unitMatrices.
        unitMatrix(doc, page) ?: return null
        return pagePointOn(page, viewX, viewY)
    }

    /**
     * A view-space drag converted to page-space, ignoring the translation: a movement
     * rather than a position.
     */
    fun pageVector(page: Int, dx: Float, dy: Float): PointF? {
        val toPage = pageToView(page)?.inverted() ?: return null
        val vec = floatArrayOf(dx, dy)
        // mapVectors drops the translation, so the scroll offset has no effect and only zoom and
        // page scaling apply.
        toPage.mapVectors(vec)
        return PointF(vec[0], vec[1])
    }

    /** The view -> page transform for [page], or null if not prepared or not invertible. */
    fun viewToPage(page: Int): Matrix? = pageToView(page)?.inverted()

    /**
     * invert fills the new matrix and returns false when the receiver is singular.
     */
    private fun Matrix.inverted(): Matrix? = Matrix().takeIf { invert(it) }

    data class PagePoint(val pageIndex: Int, val point: PointF)

    companion object {
        // Scale at which the page-unit matrix is sampled before being scaled back down.
        private const val SAMPLE_SCALE = 10f

        /** Composes a page-unit transform with the viewport's zoom and scroll. */
        fun viewMatrix(unit: Matrix, viewport: PdfViewport): Matrix = Matrix(unit).apply {
            // Scaling comes before translation, so offsets are in zoomed view pixels. Unit point
            // (2, 3) at scale 2 with offset (10, 0) becomes (4, 6) and then (-6, 6).
            postScale(viewport.scale, viewport.scale)
            postTranslate(-viewport.offsetX, -viewport.offsetY)
        }
    }
}
