package com.bradania.zotero.ui

/**
 * A window rectangle in pixels.
 */
data class FoldRect(val left: Int, val top: Int, val right: Int, val bottom: Int) {
    /**
     * Edges are not checked, so right < left gives a negative width.
     */
    val width: Int get() = right - left
}
