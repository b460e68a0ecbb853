package com.bradania.zotero.reader

import android.graphics.Canvas
import android.graphics.Paint
import com.bradania.zotero.reader.citation.CitationBox
import com.bradania.zotero.reader.citation.CitationOverlay

/**
 * Citation overlay as a [PageOverlay]: draws the citation boxes on the page
 * canvas with a round-capped stroke.
 *
 * Input is handed through: only a settled tap that hits a citation box is
 * offered to [onTap], and the layer consumes it only when [onTap] returns
 * true; every other gesture is left to the page.
 */
class CitationLayer(
    private val density: Float,
    private val onTap: (CitationBox) -> Boolean,
) : PageOverlay {

    var boxes: List<CitationBox> = emptyList()

    private val paint = Paint(Paint.ANTI_ALIAS_FLAG).apply {
        style = Paint.Style.STROKE
        strokeCap = Paint.Cap.ROUND
        // The literal exceeds Int range, so Kotlin types it as Long; toInt keeps the ARGB bits.
        color = 0x8C007AFF.toInt()
    }

    override fun draw(canvas: Canvas) {
        CitationOverlay.draw(canvas, boxes, paint, density)
    }

    override fun tap(x: Float, y: Float, settled: Boolean): Boolean {
        // Only a settled tap may open a citation.
        if (!settled) return false
        // Both tolerances scale with density so they keep the same physical size on every screen;
        // a miss returns false and leaves the tap to the page.
        val box = CitationOverlay.hit(boxes, x, y, 6f * density, 8f * density) ?: return false
        return onTap(box)
    }

    override fun clear() {
        // After this, draw paints nothing and every tap misses.
        boxes = emptyList()
    }
}
