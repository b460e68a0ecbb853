package com.bradania.zotero.reader

/**
 * A freely repositionable sticky panel's size and placement: how big each mode is relative to the
 * surface, how the panel is cascaded on open, and how a drag is clamped so it can never travel
 * off-screen.
 */
object StickyPanelGeometry {

    /** How much each new panel is offset so successive cards don't stack exactly on top of each other. */
    const val CASCADE_STEP = 28f

    private const val EDGE_MARGIN = 12f

    /**
     * The panel's rendered size for a given mode, derived from the surface size. Sticky mode is a
     * third of the fitted height; editing mode two thirds of it; handwriting mode all of it.
     */
    fun size(containerW: Float, containerH: Float, editing: Boolean = false, handwriting: Boolean = false): Pair<Float, Float> {
        // An unmeasured surface gets a fixed 420 width and a height of 560 for handwriting or
        // 560/3 (about 187) otherwise, so editing gets the sticky height here.
        if (containerW <= 1f || containerH <= 1f) return 420f to (if (handwriting) 560f else 560f / 3f)
        val baseW = (0.42f * containerW).coerceIn(360f, 480f)
        // Aim for 70% of the height but at least 480, and never within 48 of the full height; a
        // height of 1000 gives 700.
        val baseH = minOf(containerH - 48f, maxOf(480f, 0.70f * containerH))
        // The maxOf keeps the coerceIn range valid on surfaces narrower than 324, because coerceIn
        // throws when its minimum exceeds its maximum; the width then stays 300.
        val width = baseW.coerceIn(300f, maxOf(300f, containerW - 24f))
        val maxHeight = containerH - 24f
        val fitH = baseH.coerceIn(360f, maxOf(360f, maxHeight))
        val height = when {
            // With fitH 700, editing gets 466.7, handwriting 700 and sticky 233.3; only editing
            // and handwriting are capped to maxHeight.
            editing -> (fitH / 3f * 2f).coerceAtMost(maxHeight)
            handwriting -> fitH.coerceAtMost(maxHeight)
            else -> fitH / 3f
        }
        return width to height
    }

    /**
     * [cx]/[cy] clamped so a panel of size [w]x[h] keeps [EDGE_MARGIN] from every surface edge —
     * the drag guard against dropping a body off-screen.
     */
    fun clamp(cx: Float, cy: Float, w: Float, h: Float, containerW: Float, containerH: Float): Pair<Float, Float> {
        if (containerW <= 1f || containerH <= 1f) return cx to cy
        return clampAxis(cx, w / 2f, containerW) to clampAxis(cy, h / 2f, containerH)
    }

    private fun clampAxis(value: Float, half: Float, extent: Float): Float {
        val lo = half + EDGE_MARGIN
        val hi = extent - half - EDGE_MARGIN
        if (lo > hi) return extent / 2f // the panel is wider/taller than the surface; centre it
        return value.coerceIn(lo, hi)
    }

    /**
     * Default centre for the [cascadeIndex]-th open panel: the middle of the surface, offset
     * diagonally one [CASCADE_STEP] per already-open panel so successive cards don't overlap.
     */
    fun defaultCenter(cascadeIndex: Int, w: Float, h: Float, containerW: Float, containerH: Float): Pair<Float, Float> {
        val offset = cascadeIndex * CASCADE_STEP
        // Before first measurement (surface ~0x0) fall back to plain offsets from the origin.
        if (containerW <= 100f || containerH <= 100f) return 24f + w / 2f + offset to 24f + h / 2f + offset
        return clamp(containerW / 2f + offset, containerH / 2f + offset, w, h, containerW, containerH)
    }
}
