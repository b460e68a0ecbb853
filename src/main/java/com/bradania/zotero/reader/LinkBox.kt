package com.bradania.zotero.reader

/** One link's box on a page, in view coordinates, and what tapping it leads to. */
data class LinkBox(
    override val left: Float,
    override val top: Float,
    override val right: Float,
    override val bottom: Float,
    val target: LinkTarget,
) : ViewRect
