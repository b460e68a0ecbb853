/*
 * Keeps the current link boxes and reports a settled tap that lands on one; clear empties the
 * list.
 */
package com.bradania.zotero.reader

/** Paints nothing; turns a settled tap on one of [boxes] into [onTap] with that box's target. */
class LinkLayer(private val density: Float, private val onTap: (LinkTarget) -> Unit) : PageOverlay {
    var boxes: List<LinkBox> = emptyList()

    override fun clear() { boxes = emptyList() }

    override fun tap(x: Float, y: Float, settled: Boolean): Boolean {
        if (!settled) return false
        // The two slop values are 6 and 8 times density, for example 18 and 24 at density 3.
        val hit = ReaderLinks.hit(boxes, x, y, density * 6f, density * 8f)
            ?: return false
        onTap(hit.target)
        return true
    }
}
