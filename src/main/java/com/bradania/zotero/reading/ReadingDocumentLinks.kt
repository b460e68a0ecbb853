package com.bradania.zotero.reading

import com.bradania.zotero.reading.citation.ReadingInlineLink
import kotlin.math.abs

/**
 * In-document cross-references: align each PDF link annotation with the
 * reading line printed beneath it, then resolve that line's title text
 * through [ReadingOutlineAnchor].
 *
 * The binding is conservative: a link that covers no addressable line by at
 * least [LINE_COVERAGE_THRESHOLD] of the line's width, any target the resolver
 * cannot place, and a target inside the link's own item all stay plain text.
 */
object ReadingDocumentLinks {

    /** One PDF link annotation in native page space. */
    class PageLink(
        val page: Int,
        val left: Float,
        val bottom: Float,
        val right: Float,
        val top: Float,
        val destinationPage: Int,
        /** Vertical destination inside [destinationPage], when the annotation has one. */
        val destinationY: Float? = null,
    )

    /**
     * One reading line's box in native page space. blockTextOffset and length address the item's
     * text and may run past it, so callers clamp them.
     */
    class LineBox(
        val page: Int,
        val left: Float,
        val bottom: Float,
        val right: Float,
        val top: Float,
        val blockTextOffset: Int,
        val length: Int,
    )

    /** Fraction of a line's own width the link must horizontally cover. */
    const val LINE_COVERAGE_THRESHOLD = 0.9f

    /** Leader dots then a page number, anchored to the end: the title's trailing reference. */
    private val LEADERS = Regex("[\\s.．・·‥…]{2,}\\s*\\d+\\s*$")

    fun build(
        links: List<PageLink>,
        items: List<ReadingItem>,
        linesOf: (sourceBlockId: String) -> List<LineBox>?,
        anchorLinesOf: (sourceBlockId: String) -> List<ReadingOutlineAnchor.Line>?,
    ): Map<String, List<ReadingInlineLink>> {
        val itemsByPage = items.groupBy { it.sourcePage }
        val result = mutableMapOf<String, MutableList<ReadingInlineLink>>()
        for (link in links) {
            // Only items printed on the link's own page can host it, so a page with no items drops
            // the link.
            val candidates = itemsByPage[link.page] ?: continue
            val hit = line(link, candidates, linesOf) ?: continue
            // A line reading "Methods ..... 12" gives the title "Methods". A single space before a
            // number is under the two-character minimum, so "Chapter 2" stays whole.
            val title = title(hit.text)
            val anchor = ReadingOutlineAnchor.resolve(
                title = title,
                page = link.destinationPage,
                pointY = link.destinationY,
                items = items,
                linesOf = anchorLinesOf,
            ) ?: continue
            // itemIndex indexes the full items list passed to resolve, not this page's candidates.
            val target = items[anchor.itemIndex]
            // A link that resolves to (or inside) its own source stays plain text.
            if (target.id == hit.item.id) continue
            result.getOrPut(hit.item.id) { mutableListOf() } += ReadingInlineLink(
                start = hit.start,
                end = hit.end,
                destination = ReadingInlineLink.Destination.Block(target.id, anchor.characterIndex),
            )
        }
        // Links arrive in annotation order, so each item's list is sorted by start offset. Items
        // with no bound link get no entry.
        return result.mapValues { (_, list) -> list.sortedBy { it.start } }
    }

    private class LineHit(
        val item: ReadingItem,
        val start: Int,
        val end: Int,
        val text: String,
    )

    /**
     * The reading line the link annotates: among candidates with text and at
     * least one non-empty line, the first line on the link's page that the link
     * covers enough of horizontally and that maps to a non-empty text range.
     */
    private fun line(
        link: PageLink,
        candidates: List<ReadingItem>,
        linesOf: (String) -> List<LineBox>?,
    ): LineHit? {
        for (candidate in candidates) {
            val text = candidate.text ?: continue
            val lines = linesOf(candidate.sourceBlockId) ?: continue
            if (!lines.any { it.length > 0 }) continue
            for (line in lines) {
                if (line.page != link.page) continue
                val lineWidth = abs(line.right - line.left)
                if (lineWidth <= 0f) continue // no horizontal extent, no coverage
                val coverage = coverage(link, line)
                if (coverage < LINE_COVERAGE_THRESHOLD) continue
                // Clamp the geometric range to the current text.
                val start = line.blockTextOffset.coerceIn(0, text.length)
                // End is raised to at least start, so an offset past the text or a negative length
                // yields an empty range, which the next line skips.
                val end = (line.blockTextOffset + line.length).coerceIn(start, text.length)
                // The first qualifying line wins, and later lines and candidates are never
                // checked, so candidate order decides between overlapping items.
                if (end > start) return LineHit(candidate, start, end, text.substring(start, end))
            }
        }
        return null
    }

    /**
     * Horizontal overlap of [link] with [line], as a fraction of the line's width;
     * zero when the two do not overlap vertically.
     */
    fun coverage(link: PageLink, line: LineBox): Float {
        // Taking the min and max of each pair lets edges arrive in either order, so a box whose
        // top lies below its bottom measures the same as its normalized form.
        val verticalOverlap = minOf(maxOf(link.top, link.bottom), maxOf(line.top, line.bottom)) -
            maxOf(minOf(link.top, link.bottom), minOf(line.top, line.bottom))
        if (verticalOverlap <= 0f) return 0f
        val overlap = minOf(maxOf(link.left, link.right), maxOf(line.left, line.right)) -
            maxOf(minOf(link.left, link.right), minOf(line.left, line.right))
        if (overlap <= 0f) return 0f
        val lineWidth = abs(line.right - line.left)
       // Overlap is clipped to the line, so the result stays within 0..1, and a zero-width line
       // has already returned zero above. Example: a link over x 100..300 on a line at 120..280
       // gives 160/160 = 1.0, while a link over 100..200 on a line at 100..300 gives 0.5, which is
       // under the threshold.
       return overlap / lineWidth
    }

    /** The title the link prints: the line's text minus its leader dots and page number. */
    fun title(fromLinkText: String): String = fromLinkText.replace(LEADERS, "").trim()
}
