package com.bradania.zotero.reader

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.Path
import android.graphics.Rect
import android.graphics.RectF
import android.text.StaticLayout
import android.text.TextPaint
import androidx.compose.ui.geometry.Offset
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.pdf.SoftDarkAnnotationPalette

/**
 * How one stored box is drawn, shared by everything that paints annotations.
 */
class AnnotationPainter(private val unit: Float = 1f) {

    // Reused across boxes so painting does not allocate.
    private val fillPaint = Paint()
    /**
     * Colours are set on each draw call, since these paints are shared by every box.
     */
    private val imageOutlinePaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = IMAGE_OUTLINE_WIDTH * unit
        }
    private val stickyPaint = Paint(Paint.ANTI_ALIAS_FLAG)
    private val stickyBorderPaint =
        Paint(Paint.ANTI_ALIAS_FLAG).apply {
            style = Paint.Style.STROKE
            strokeWidth = STICKY_BORDER_WIDTH * unit
            color = STICKY_BORDER_COLOR
        }
    private val freeTextPaint = TextPaint(Paint.ANTI_ALIAS_FLAG)

    /**
     * Cached free-text layouts, keyed by [PdfPageView.HighlightBox.id] and verified against the
     * box's `(text, width, fontPx)`; a mismatch rebuilds the layout.
     */
    private val freeTextLayouts = HashMap<String, Pair<Triple<String, Int, Float>, StaticLayout>>()

    /**
     * darkened only changes the default highlight fill; the other kinds ignore it.
     */
    fun draw(canvas: Canvas, box: PdfPageView.HighlightBox, darkened: Boolean = false) {
        when (box.kind) {
            "sticky_note" -> {
                stickyPaint.color = box.color
                // The marker has a fixed size, not the box's, centred on the box.
                val size = stickyMarkerRect(box.rect)
                canvas.drawRoundRect(size, STICKY_CORNER * unit, STICKY_CORNER * unit, stickyPaint)
                canvas.drawRoundRect(size, STICKY_CORNER * unit, STICKY_CORNER * unit, stickyBorderPaint)
            }
            "underline" -> {
                fillPaint.color = box.color
                // Thin line along the line's bottom edge, not a filled block.
                canvas.drawRect(
                    box.rect.left.toFloat(),
                    box.rect.bottom - UNDERLINE_HEIGHT * unit,
                    box.rect.right.toFloat(),
                    box.rect.bottom.toFloat(),
                    fillPaint,
                )
            }
            "text" -> drawFreeText(canvas, box)
            "image" -> {
                // An opaque outline around the area.
                imageOutlinePaint.color = box.color or 0xFF000000.toInt()
                // OR-ing in 0xFF000000 sets the alpha byte to full, so a translucent highlight
                // colour still gives a solid outline.
                canvas.drawRect(box.rect, imageOutlinePaint)
            }
            else -> {
                fillPaint.color = SoftDarkAnnotationPalette.highlightFill(box.color, darkened)
                canvas.drawRect(box.rect, fillPaint)
            }
        }
    }

    /** The square a sticky card is fitted to, centred on the anchor. */
    fun stickyMarkerRect(rect: Rect): RectF {
        // With unit = 2, half = 34 * 2 / 2 = 34, giving a 68 px square.
        val half = STICKY_SIZE * unit / 2f
        val cx = rect.exactCenterX()
        val cy = rect.exactCenterY()
        return RectF(cx - half, cy - half, cx + half, cy + half)
    }

    /**
     * A free-text note. A rotated box is drawn by rotating the canvas back by its rotation
     * around the box centre, so the text is laid out upright within it.
     */
    fun drawFreeText(canvas: Canvas, box: PdfPageView.HighlightBox) {
        if (box.rotation == 0f) {
            drawFreeTextUpright(canvas, box)
            return
        }
        val degrees = -box.rotation
        val cx = box.rect.exactCenterX()
        val cy = box.rect.exactCenterY()
        // The rotation is undone by restoreToCount in finally, even if drawing throws, so later
        // boxes are not drawn rotated.
        val save = canvas.save()
        canvas.rotate(degrees, cx, cy)
        try {
            drawFreeTextUpright(canvas, box)
        } finally {
            canvas.restoreToCount(save)
        }
    }

    private fun drawFreeTextUpright(canvas: Canvas, box: PdfPageView.HighlightBox) {
        // Blank text draws nothing and leaves the cache untouched.
        val text = box.text?.takeIf { it.isNotBlank() } ?: return
        val width = box.rect.width()
        // A zero or negative width or font size would give an unusable layout, so nothing is
        // drawn.
        if (width <= 0 || box.fontPx <= 0f) return

        val key = Triple(text, width, box.fontPx)
        // A cached layout is reused only when text, width and fontPx all match; otherwise it is
        // rebuilt and replaces the entry.
        val layout = freeTextLayouts[box.id]?.takeIf { it.first == key }?.second
            ?: freeTextPaint.run {
                textSize = box.fontPx
                StaticLayout.Builder.obtain(text, 0, text.length, this, width)
                    .setIncludePad(false)
                    .build()
                    .also { freeTextLayouts[box.id] = key to it }
            }

        // The layout keeps the shared TextPaint, which other boxes change, so this box's size and
        // colour are set again before drawing.
        freeTextPaint.textSize = box.fontPx
        freeTextPaint.color = box.color or 0xFF000000.toInt()

        // The wrapped text can be taller than the rect, so clip to the taller of the two.
        val clip = RectF(
            box.rect.left.toFloat(),
            box.rect.top.toFloat(),
            box.rect.right.toFloat(),
            maxOf(box.rect.bottom.toFloat(), box.rect.top + layout.height.toFloat()),
        )
        val save = canvas.save()
        canvas.clipRect(clip)
        try {
            // The layout draws from (0, 0), so the origin moves to the box's top-left.
            canvas.translate(box.rect.left.toFloat(), box.rect.top.toFloat())
            layout.draw(canvas)
        } finally {
            canvas.restoreToCount(save)
        }
    }

    /** Drop cached layouts whose box id is not in [ids]. */
    fun retainFreeTexts(ids: Set<String>) {
        // Removing keys from the keys view also removes their map entries.
        freeTextLayouts.keys.retainAll(ids)
    }

    companion object {
        const val STICKY_SIZE = 34f
        private const val STICKY_CORNER = 6f
        private const val STICKY_BORDER_WIDTH = 2f
        private const val STICKY_BORDER_COLOR = 0xFF8A6D00.toInt()
        const val UNDERLINE_HEIGHT = 5f
        private const val IMAGE_OUTLINE_WIDTH = 2.5f

        /** Font size for free text that has none stored. */
        private const val DEFAULT_FONT_SIZE_PT = 14.0

        /** A stored annotation placed at the view-space [rect]; font size is scaled by [scale]. */
        fun box(stored: StoredHighlight, rect: Rect, scale: Float): PdfPageView.HighlightBox =
            PdfPageView.HighlightBox(
                stored.id,
                rect,
                stored.kind,
                stored.colorArgb,
                stored.conflictKind != null,
                stored.text.takeIf { stored.kind == "text" },
                if (stored.kind == "text") {
                    (stored.fontSize ?: DEFAULT_FONT_SIZE_PT).toFloat() * scale
                } else {
                    // A fontPx of 0 makes drawFreeTextUpright return early.
                    0f
                },
                AreaHighlightEdit.isResizableArea(stored.kind, stored.pageRects, stored.text),
                if (stored.kind == "text") (stored.rotation ?: 0.0).toFloat() else 0f,
            )

        /** Maps [points] through [matrix] into a flat `x0, y0, x1, y1, …` array. */
        fun mappedPoints(points: List<Offset>, matrix: Matrix): FloatArray {
            // Two points give four floats: x0, y0, x1, y1.
            val coords = FloatArray(points.size * 2)
            points.forEachIndexed { i, p ->
                coords[i * 2] = p.x
                coords[i * 2 + 1] = p.y
            }
            // The coordinates are mapped in place.
            matrix.mapPoints(coords)
            return coords
        }

        /** A polyline through the flat point pairs; null for fewer than two points. */
        fun strokePath(points: FloatArray): Path? {
            // A trailing odd float is ignored. With size 5, only (2, 3) is added after the start
            // point.
            if (points.size < 4) return null
            return Path().apply {
                moveTo(points[0], points[1])
                var i = 2
                while (i < points.size - 1) {
                    lineTo(points[i], points[i + 1])
                    i += 2
                }
            }
        }

        /**
         * This builds a new Paint on every call.
         */
        fun inkPaint(color: Int, widthPx: Float) =
            Paint(Paint.ANTI_ALIAS_FLAG).apply {
                style = Paint.Style.STROKE
                strokeCap = Paint.Cap.ROUND
                strokeJoin = Paint.Join.ROUND
                this.color = color
                strokeWidth = widthPx
            }
    }
}
