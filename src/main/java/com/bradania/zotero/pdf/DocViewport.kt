package com.bradania.zotero.pdf

/**
 * The page's place in screen space: its scale, its offset and the viewport's size.
 */
data class DocViewport(val scale: Float, val offsetX: Float, val offsetY: Float, val width: Int, val height: Int)
