package com.bradania.zotero.pdf

import android.graphics.RectF
import kotlin.math.max
import kotlin.math.min

object PageBox {
    /**
     * The rect spanning two corner points in page space (y up), whichever
     * order the corners come in, or null when it has no area.
     */
    fun of(left: Float, top: Float, right: Float, bottom: Float): RectF? {
        // Corners are sorted so top holds the larger y, since page space grows upward.
        val rect = RectF(
            min(left, right), max(top, bottom),
            max(left, right), min(top, bottom),
        )
        // Zero width or height gives null.
        return rect.takeIf { it.right > it.left && it.top > it.bottom }
    }
}
