package com.bradania.zotero.reader.citation

import android.graphics.Canvas
import android.graphics.Matrix
import android.graphics.Paint
import android.graphics.RectF
import com.bradania.zotero.reader.SmallestHit
import com.bradania.zotero.reading.citation.CitationMention

/**
 * Helpers for citation rects: grouping them by page, projecting them into the view, drawing the
 * underlines, hit-picking the smallest tappable rect and computing the jump scroll.
 */
internal object CitationOverlay {

    /** Underline tint (ARGB). */
    const val UNDERLINE_COLOR = 0x8C007AFF.toInt()

    /** Fraction of the viewport height used to shift the jump target. */
    const val JUMP_TARGET_FRACTION = 0.55f

    /** 0-based page index -> that page's mention rects. */
    fun byPage(mentions: List<CitationMention>): Map<Int, List<CitationMention>> =
        mentions.groupBy { it.page - 1 }

    /**
     * Projects the mention rects of [pages] through the current page->view matrices. Pages with no
     * mentions or no matrix are skipped, as are rects that don't project to a usable box.
     */
    fun boxesFor(
        byPage: Map<Int, List<CitationMention>>,
        pages: List<Int>,
        pageToView: Map<Int, Matrix>,
    ): List<CitationBox> {
        // Returns early when no page has any mentions, so nothing is allocated.
        if (byPage.isEmpty()) return emptyList()
        val out = ArrayList<CitationBox>()
        // One rect is reused for every mention. mapRect overwrites it, so its values are copied
        // into each CitationBox before the next set().
        val scratch = RectF()
        for (page in pages) {
            val mentions = byPage[page] ?: continue
            val matrix = pageToView[page] ?: continue
            for (mention in mentions) {
                scratch.set(mention.left, mention.top, mention.right, mention.bottom)
                // mapRect stores the bounds of the four mapped corners, so a rotating matrix still
                // gives an axis-aligned box.
                matrix.mapRect(scratch)
                if (usable(scratch.left, scratch.top, scratch.right, scratch.bottom)) {
                    out.add(CitationBox(scratch.left, scratch.top, scratch.right, scratch.bottom, mention))
                }
            }
        }
        return out
    }

    /** A rect must be finite and span more than half a pixel in each direction. */
    internal fun usable(left: Float, top: Float, right: Float, bottom: Float): Boolean = left.isFinite() &&
        top.isFinite() && right.isFinite() && bottom.isFinite() &&
        right - left > 0.5f && bottom - top > 0.5f

    /**
     * Bottom underline for one box: inset by one dp at each end, its baseline 0.08 x line height
     * (at least one dp) above the rect bottom, and its width 0.12 x line height clamped to 1-1.6 dp.
     */
    fun underline(box: CitationBox, density: Float): Underline {
        // Example at density 2 with a 20 px line: y = bottom - max(2, 1.6) = bottom - 2, and width
        // 2.4 stays within 2..3.2.
        val lineHeight = box.bottom - box.top
        return Underline(
            startX = box.left + density,
            endX = box.right - density,
            y = box.bottom - maxOf(density, lineHeight * 0.08f),
            width = (lineHeight * 0.12f).coerceIn(density, 1.6f * density),
        )
    }

    data class Underline(val startX: Float, val endX: Float, val y: Float, val width: Float)

    fun draw(canvas: Canvas, boxes: List<CitationBox>, paint: Paint, density: Float) {
        for (box in boxes) {
            val line = underline(box, density)
            // Boxes at most two dp wide give an empty or reversed line after the one-dp insets, so
            // they are skipped.
            if (line.endX <= line.startX) continue
            // The shared paint keeps the last box's stroke width after the loop.
            paint.strokeWidth = line.width
            canvas.drawLine(line.startX, line.y, line.endX, line.y, paint)
        }
    }

    /** Shared hit policy. See [com.bradania.zotero.reader.SmallestHit]. */
    fun hit(boxes: List<CitationBox>, x: Float, y: Float, slopX: Float, slopY: Float): CitationBox? =
        SmallestHit.pick(boxes, x, y, slopX, slopY)

    /**
     * Page y to jump to: `pageHeight - captionTop`, moved back by [JUMP_TARGET_FRACTION] of the
     * viewport height in page units (no shift without a positive scale), clamped to the page.
     */
    fun jumpPageY(pageHeight: Float, captionTop: Float, viewHeightPx: Int, scale: Float): Float {
        // Example: view 1000 px at scale 2 gives a shift of 275 page units. Page 800 with caption
        // top 100 gives 700 - 275 = 425.
        val adjust = if (scale > 0f) (viewHeightPx * JUMP_TARGET_FRACTION) / scale else 0f
        // coerceIn throws if pageHeight is negative, since min would exceed max.
        return (pageHeight - captionTop - adjust).coerceIn(0f, pageHeight)
    }
}
