package com.bradania.zotero.reader

import android.graphics.Canvas
import android.graphics.Paint
import android.graphics.Rect
import androidx.core.graphics.withRotation
import androidx.core.graphics.withTranslation
import com.bradania.zotero.reader.PdfPageView.HighlightBox

/**
 * The annotations painted over one page, tap selection, and the selection frame.
 */
class AnnotationLayer(
    private val painter: AnnotationPainter,
    private val editor: AnnotationGeometryEditor,
    private val scale: () -> Float,
    /** Whether the page is currently drawn darkened. */
    private val darkened: () -> Boolean,
    private val onTap: (String?) -> Unit,
) : PageOverlay {
    var boxes: List<PdfPageView.HighlightBox> = emptyList()
        set(value) {
            field = value
            // Lets the painter drop cached state for text marks no longer on the page.
            painter.retainFreeTexts(value.filter { it.kind == "text" }.mapTo(HashSet()) { it.id })
        }
    var selectedId: String? = null

    private val conflictPaint =
        Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            color = 0xFFD32F2F.toInt()
        }
    private val selectedPaint =
        Paint().apply {
            style = Paint.Style.STROKE
            strokeWidth = 3f
            color = 0xFFB58900.toInt()
        }

    /** A sticky note's tap target is a fixed pad around its centre. */
    fun hitRect(box: PdfPageView.HighlightBox): Rect =
        if (box.kind == "sticky_note") {
            val c = box.rect.exactCenterX()
            val m = box.rect.exactCenterY()
            // The pad is a fixed 68 px square in view pixels. It does not change with the note's
            // rect or the zoom.
            Rect((c - 34f).toInt(), (m - 34f).toInt(), (c + 34f).toInt(), (m + 34f).toInt())
        } else {
            box.rect
        }

    /** Whether a tap lands on this mark. A text mark is tested against its rotated body with
     * [freeTextPadding] of slop. */
    private fun hits(
        box: HighlightBox,
        x: Float,
        y: Float,
    ): Boolean =
        if (box.kind == "text") {
            FreeTextRotation.viewContains(
                x,
                y,
                box.rect.left.toFloat(),
                box.rect.top.toFloat(),
                box.rect.right.toFloat(),
                box.rect.bottom.toFloat(),
                box.rotation,
                freeTextPadding,
            )
        } else {
            hitRect(box).contains(x.toInt(), y.toInt())
        }

    /** Tap slop around a text mark, converted from page points to view pixels. */
    val freeTextPadding: Float get() = FREE_TEXT_HIT_PAD_PT * scale()

    /** The selection, but only while it is a mark that can be moved or resized. */
    fun editableSelection(): HighlightBox? {
        val id = selectedId ?: return null
        // If two boxes share the id, singleOrNull gives null, so no edit frame is drawn.
        return boxes.filter { it.id == id }.singleOrNull()?.takeIf { it.resizable }
    }

    /** The selected text mark, or null when the selection is anything else. */
    fun selectedFreeText(): HighlightBox? =
        selectedId?.let { id -> boxes.singleOrNull { it.id == id } }?.takeIf { it.kind == "text" }

    /** The selected sticky note, if any. */
    fun selectedSticky(): HighlightBox? =
        selectedId?.let { id -> boxes.firstOrNull { it.id == id && it.kind == "sticky_note" } }

    /** The outline of a rotated text body. */
    private fun drawRotatedOutline(
        canvas: Canvas,
        box: HighlightBox,
        paint: Paint,
    ) {
        // The stored rotation is negated before turning the canvas about the box centre.
        val degrees = -box.rotation
        canvas.withRotation(degrees, box.rect.exactCenterX(), box.rect.exactCenterY()) {
            drawRect(box.rect, paint)
        }
    }

    override fun draw(canvas: Canvas) {
        val dragged = editor.draggingId
        val text = editor.textOffset
        for (box in boxes) {
            if (box.id == dragged) {
                // A dragged area is drawn by the editor; a dragged text mark is drawn here,
                // shifted by the drag offset.
                if (box.kind == "text" && text != null) {
                    // The outline is drawn inside the same translation so it moves with the
                    // dragged text.
                    canvas.withTranslation(text.first, text.second) {
                        painter.drawFreeText(this, box)
                        drawRotatedOutline(this, box, selectedPaint)
                    }
                }
                continue
            }
            painter.draw(canvas, box, darkened())
            if (box.conflicted) {
                if (box.kind == "text") drawRotatedOutline(canvas, box, conflictPaint) else canvas.drawRect(hitRect(box), conflictPaint)
            }
            // A resizable selection gets the editor's handle frame below instead of this plain
            // outline.
            if (box.id == selectedId && !box.resizable) {
                if (box.kind == "text") {
                    drawRotatedOutline(canvas, box, selectedPaint)
                } else {
                    canvas.drawRect(box.rect, selectedPaint)
                }
            }
        }
        // During a drag the editor draws the moving box, so the static frame would be a stale
        // duplicate.
        if (dragged == null) {
            editableSelection()?.let { box ->
                editor.drawFrame(
                    canvas,
                    box.rect.left.toFloat(),
                    box.rect.top.toFloat(),
                    box.rect.right.toFloat(),
                    box.rect.bottom.toFloat(),
                    box.color,
                )
            }
        }
        // Drawn last so a dragged area sits above every other mark.
        editor.drawDrag(canvas)
    }

    override fun tap(
        x: Float,
        y: Float,
        settled: Boolean,
    ): Boolean {
        // An unsettled tap skips hit testing and can only clear the selection.
        if (settled) {
            // The smallest mark containing the tap, so a mark stacked inside another stays reachable.
            var best: HighlightBox? = null
            var bestArea = Float.MAX_VALUE
            for (box in boxes) {
                if (!hits(box, x, y)) continue
                val hit = hitRect(box)
                // Area comes from hitRect, so a text mark is measured unrotated and a sticky note
                // always counts as 68 × 68.
                val area = hit.width().toFloat() * hit.height()
                // On equal areas the earlier box in the list wins.
                if (best == null || area < bestArea) {
                    best = box
                    bestArea = area
                }
            }
            best?.let { hit ->
                onTap(hit.id)
                return true
            }
        }
        // A tap that selects nothing clears any selection and consumes the tap. With nothing
        // selected it returns false so the tap passes on.
        return if (selectedId != null) {
            onTap(null)
            true
        } else {
            false
        }
    }

    override fun clear() {
        // Going through the setter also tells the painter to drop cached text state.
        boxes = emptyList()
        selectedId = null
    }

    private companion object {
        /** Tap slop around a text mark, in page points. */
        const val FREE_TEXT_HIT_PAD_PT = 6f
    }
}
