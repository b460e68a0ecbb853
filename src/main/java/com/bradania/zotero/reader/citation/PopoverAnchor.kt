package com.bradania.zotero.reader.citation

/**
 * Anchor rect of the tapped citation that a citation popover is positioned against.
 */
data class PopoverAnchor(val left: Float, val top: Float, val right: Float, val bottom: Float)
