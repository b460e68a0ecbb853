package com.bradania.zotero.annotations

import kotlin.math.abs
import kotlin.math.ceil
import kotlin.math.floor
import kotlin.math.max
import kotlin.math.min

/**
 * Cross-version structural anchor math: derive an anchor from a PDF
 * annotation + its cached structural document, and resolve it back by identity
 * (exact → fingerprint → quote) on any document version.
 *
 * Rect work is always filtered by page, since quads on different pages do not
 * share a coordinate base.
 */
object StructuralAnchorResolver {

    /** Maximum bit distance between two 64-bit block fingerprints for a near-identity match. */
    const val NEAR_THRESHOLD = 12

    // Extra characters on each side of the estimate that the quoted text may
    // be shifted by and still be found.
    private const val SNAP_SLACK = 8

    /** Derive an anchor from an existing annotation's source coordinates. */
    fun makeAnchor(
        kind: String,
        positions: List<AnnotationPosition>,
        index: BlockOwnerIndex,
        sourceContentSha1: String,
        quotedText: String? = null,
    ): StructuralAnchor? {
        val block = owningBlock(kind, positions, index) ?: return null
        val text = block.text
        var range: AnchorTextRange? = null
        var quote: AnchorQuote? = null
        // Point-anchored kinds keep only the block identity, with no range or quote.
        if (!ReadingAnnotationAnchor.isPointAnchored(kind) && text != null) {
            // Snap the geometric estimate onto the quoted text so whitespace
            // differences between rendered Unicode and layout Unicode don't
            // shift the stored exact quote off the highlighted span.
            textRange(positions, block)?.let { estimate ->
                range = snapToQuotedText(text, estimate, quotedText) ?: estimate
                range?.let { quote = makeQuote(text, it) }
            }
        }
        return StructuralAnchor(
            block.id,
            block.fingerprint,
            block.sectionPath,
            range,
            quote,
            sourceContentSha1,
        )
    }

    /** Build an anchor from a selected document range. */
    fun makeAnchor(
        block: AnchorBlock,
        range: AnchorTextRange,
        sourceContentSha1: String,
    ): StructuralAnchor? {
        val text = block.text ?: return null
        // An out-of-bounds range is rejected rather than clamped.
        if (range.location < 0 || range.end > text.length) return null
        return StructuralAnchor(
            block.id,
            block.fingerprint,
            block.sectionPath,
            range,
            makeQuote(text, range),
            sourceContentSha1,
        )
    }

    fun makeQuote(text: String, range: AnchorTextRange): AnchorQuote {
        val start = range.location.coerceAtLeast(0)
        val end = range.end.coerceAtMost(text.length)
        // A range that is empty after clamping to the text gives an empty quote.
        if (end <= start) return AnchorQuote("", "", "")
        return AnchorQuote(
            exact = text.substring(start, end),
            prefix = text.substring((start - 32).coerceAtLeast(0), start),
            suffix = text.substring(end, (end + 32).coerceAtMost(text.length)),
        )
    }

    fun snapToQuotedText(text: String, estimate: AnchorTextRange, quotedText: String?): AnchorTextRange? {
        val quote = quotedText?.trim()
        if (quote.isNullOrEmpty()) return null
        // For an estimate at 100 with length 20, the window is 28 and the search spans 72 to 128.
        val window = estimate.length + SNAP_SLACK
        val lo = (estimate.location - window).coerceAtLeast(0)
        val hi = (estimate.location + window).coerceAtMost(text.length)
        var best: Int? = null
        var idx = lo
        while (idx <= hi) {
            val found = text.indexOf(quote, idx)
            if (found < 0 || found > hi) break
            // The occurrence nearest the estimate wins; on a tie the earlier one is kept.
            if (best == null || abs(found - estimate.location) < abs(best - estimate.location)) {
                best = found
            }
            idx = found + 1
        }
        best?.let { return AnchorTextRange(it, quote.length) }
        // Without whitespace the regex would equal the literal quote, which the search above
        // already missed.
        if (quote.none(Char::isWhitespace)) return null
        val scanStart = (estimate.location - window).coerceAtLeast(0)
        // Words are joined by optional whitespace, so "a b" also matches "ab" or "a\n b"; the
        // returned length is the matched span, not the quote length.
        val pattern = quote
            .split(WHITE_SPACE)
            .filter { it.isNotEmpty() }
            .joinToString(separator = "\\s*") { Regex.escape(it) }
        val scanRegex = Regex(pattern)
        var match = scanRegex.find(text, scanStart)
        var closest: MatchResult? = null
        while (match != null && match.range.first <= hi) {
            if (closest == null ||
                abs(match.range.first - estimate.location) <
                abs(closest.range.first - estimate.location)
            ) {
                closest = match
            }
            // Restarting one character after the previous match start finds overlapping matches.
            match = if (match.range.first + 1 < text.length) {
                scanRegex.find(text, match.range.first + 1)
            } else {
                null
            }
        }
        return closest?.let { AnchorTextRange(it.range.first, it.range.last + 1 - it.range.first) }
    }

    /**
     * Estimate the exact-quote range from PDF quad geometry: for every line
     * quad the mark overlaps on the same page, map its horizontal overlap
     * fraction to the line's UTF-16 offsets and take the block-wide envelope.
     */
    fun textRange(
        positions: List<AnnotationPosition>,
        block: AnchorBlock,
    ): AnchorTextRange? {
        val blockText = block.text
        if (blockText.isNullOrEmpty() || block.quads.isEmpty()) return null
        val length = blockText.length

        val pageRects = positions.map { it.page to PdfRect.of(it) }

        if (block.lineMap.size == block.quads.size) {
            // Each quad pairs with one lineMap entry, so the horizontal
            // overlap fraction of the mark on the quad maps directly onto
            // that line's UTF-16 span.
            var lo: Int? = null
            var hi: Int? = null
            for ((quad, line) in block.quads.zip(block.lineMap)) {
                val lineRect = PdfRect.of(quad)
                if (lineRect.width <= 0) continue
                for ((page, aRect) in pageRects) {
                    if (page != quad.page) continue
                    val overlap = marksLine(aRect, lineRect) ?: continue
                    // With a quad 200 wide starting at x 50 and an overlap from 100 to 150, from
                    // is 0.25 and to is 0.5; a 40-unit line at offset 100 gives 110 to 120.
                    val from = max(0.0, (overlap.minX - lineRect.minX) / lineRect.width)
                    val to = min(1.0, (overlap.maxX - lineRect.minX) / lineRect.width)
                    // Floor and ceil widen the estimate outward so partially covered characters
                    // are included.
                    val rangeStart = line.blockTextOffset + floor(line.utf16Length * from).toInt()
                    val rangeEnd = line.blockTextOffset + ceil(line.utf16Length * to).toInt()
                    // Overlaps on several lines merge into one envelope from the lowest start to
                    // the highest end.
                    lo = min(lo ?: rangeStart, rangeStart)
                    hi = max(hi ?: rangeEnd, rangeEnd)
                }
            }
            val start = lo ?: return null
            val end = hi ?: return null
            if (end <= start) return null
            // The end is clamped to the block text, since lineMap offsets may run past it.
            return AnchorTextRange(start, min(end, length) - start)
        }

        // Without a matching lineMap, approximate via line rank instead of
        // glyph geometry. Quads are read top-to-bottom (descending Y), then
        // left-to-right.
        val ordered = block.quads.sortedWith(
            compareByDescending<AnnotationPosition> { q -> max(q.topLeftY, q.bottomRightY) }
                .thenBy { q -> minOf(q.topLeftX, q.bottomRightX) },
        )
        var firstLine: Int? = null
        var lastLine: Int? = null
        for ((index, quad) in ordered.withIndex()) {
            val lineRect = PdfRect.of(quad)
            val touched = pageRects.any { (page, aRect) ->
                page == quad.page && marksLine(aRect, lineRect) != null
            }
            if (touched) {
                if (firstLine == null) firstLine = index
                lastLine = index
            }
        }
        val first = firstLine ?: return null
        val last = lastLine ?: return null
        val lineCount = ordered.size
        val start = (first.toDouble() / lineCount * length).toInt()
        val end = ceil((last + 1).toDouble() / lineCount * length).toInt()
        if (end <= start) return null
        return AnchorTextRange(start, min(end, length) - start)
    }

    /**
     * The indexed block a region belongs to: by its anchor point for
     * point-anchored kinds, otherwise the block with the largest overlap area.
     */
    fun owningBlock(
        kind: String,
        positions: List<AnnotationPosition>,
        index: BlockOwnerIndex,
    ): AnchorBlock? {
        if (ReadingAnnotationAnchor.isPointAnchored(kind)) {
            val point = ReadingAnnotationAnchor.anchorPoint(positions)
            val py = point.second.toDouble()
            // Page 1 is assumed when there are no positions; of the blocks whose same-page bounds
            // own the anchor point's y, the nearest in x wins (0 within its x range), so a note in
            // the right column is not given to the left-column block level with it; on equal
            // distance the first in document order is kept.
            return index.candidates(listOf(positions.firstOrNull()?.page ?: 1))
                .mapNotNull { block ->
                    val bounds = unionRect(block, positions.firstOrNull()?.page ?: 1)
                    if (bounds != null &&
                        ReadingAnnotationAnchor.owns(
                            py,
                            bounds.minX,
                            bounds.minY,
                            bounds.maxX,
                            bounds.maxY,
                        )
                    ) block to maxOf(bounds.minX - point.first, point.first - bounds.maxX, 0.0) else null
                }
                .minByOrNull { it.second }?.first
        }
        val rects = positions.map { it.page to PdfRect.of(it) }
        val pages = positions.map { it.page }
        var winner: AnchorBlock? = null
        var largest = 0.0
        for (candidate in index.candidates(pages)) {
            var overlap = 0.0
            for (quad in candidate.quads) {
                val quadRect = PdfRect.of(quad)
                for ((page, aRect) in rects) {
                    if (page != quad.page) continue
                    val inter = aRect.intersection(quadRect) ?: continue
                    overlap += inter.width * inter.height
                }
            }
            // A strict comparison keeps the earlier block on equal overlap; null results when
            // nothing overlaps.
            if (overlap > 0 && overlap > largest) {
                largest = overlap
                winner = candidate
            }
        }
        return winner
    }

    private fun unionRect(block: AnchorBlock, page: Int): PdfRect? {
        var bounds: PdfRect? = null
        for (quad in block.quads) {
            if (quad.page != page) continue
            val rect = PdfRect.of(quad)
            bounds = bounds?.union(rect) ?: rect
        }
        return bounds
    }

    private fun marksLine(aRect: PdfRect, lineRect: PdfRect): PdfRect? {
        val overlap = aRect.intersection(lineRect) ?: return null
        if (overlap.width <= 0 || overlap.height <= 0) return null
        val height = min(aRect.height, lineRect.height)
        // Vertical overlap must reach 45% of the shorter height, so a mark that only grazes a
        // neighbouring line does not count it.
        if (height > 0 && overlap.height < height * 0.45) return null
        return overlap
    }

    /** Resolve an anchor against a (possibly different) document version. */
    fun resolve(anchor: StructuralAnchor, document: AnchorDocument): ResolvedAnchor? {
        // The stored block ID is looked up only when the anchor is marked current; otherwise
        // resolution starts at the fingerprint step.
        if (anchor.current) {
            val block = document.block(anchor.blockID)
            if (block != null) {
                var confirmed = anchor.range
                anchor.range?.let { range ->
                    val text = block.text
                    anchor.quote?.let { quote ->
                        if (text != null &&
                            range.location >= 0 &&
                            range.end <= text.length &&
                            text.substring(range.location, range.end) == quote.exact
                        ) {
                            // The stored range still slices to the exact quote, so it is returned
                            // unchanged.
                            return ResolvedAnchor(block, range, AnchorConfidence.EXACT_BLOCK)
                        }
                    }
                    // The text under the stored range changed: the first occurrence of the quote
                    // in the same block is used, falling back to the stored range if the quote is
                    // absent.
                    confirmed = anchor.quote?.let { find(it, block) ?: range } ?: range
                }
                return ResolvedAnchor(block, confirmed, AnchorConfidence.EXACT_BLOCK)
            }
        }

        anchor.blockFingerprint?.let { reference ->
            document.blocks
                .mapNotNull { block ->
                    block.fingerprint?.let { block to (it xor reference).toLong().countOneBits() }
                }
                .filter { it.second <= NEAR_THRESHOLD }
                .minByOrNull { it.second }
                ?.let { (block, _) ->
                    val quote = anchor.quote
                    // The block is resolved even when the quote is no longer found in it, leaving
                    // the range null.
                    return ResolvedAnchor(block, quote?.let { find(it, block) }, AnchorConfidence.FINGERPRINT)
                }
        }

        val quote = anchor.quote ?: return null
        if (quote.exact.isEmpty()) return null
        // An empty section path yields no section blocks, so the search goes straight to the whole
        // document.
        val sectionBlocks = document.blocks.filter {
            anchor.sectionPath.isNotEmpty() && it.sectionPath == anchor.sectionPath
        }
        firstMatch(quote, sectionBlocks)?.let { (block, range) ->
            return ResolvedAnchor(block, range, AnchorConfidence.QUOTE_IN_SECTION)
        }
        firstMatch(quote, document.blocks)?.let { (block, range) ->
            return ResolvedAnchor(block, range, AnchorConfidence.QUOTE_IN_DOCUMENT)
        }
        return null
    }

    private fun firstMatch(
        quote: AnchorQuote,
        blocks: List<AnchorBlock>,
    ): Pair<AnchorBlock, AnchorTextRange>? {
        var fallback: Pair<AnchorBlock, AnchorTextRange>? = null
        for (candidate in blocks) {
            if (candidate.text == null) continue
            val range = find(quote, candidate) ?: continue
            // A block whose surrounding context also matches wins; otherwise the first block
            // containing the exact text is kept.
            if (contextMatches(quote, candidate, range)) return candidate to range
            if (fallback == null) fallback = candidate to range
        }
        return fallback
    }

    /** Exact match only; the first occurrence wins. */
    fun find(quote: AnchorQuote, block: AnchorBlock): AnchorTextRange? {
        val text = block.text ?: return null
        if (quote.exact.isEmpty()) return null
        val foundAt = text.indexOf(quote.exact)
        if (foundAt >= 0) return AnchorTextRange(foundAt, quote.exact.length)
        return null
    }

    private fun contextMatches(
        quote: AnchorQuote,
        block: AnchorBlock,
        range: AnchorTextRange,
    ): Boolean {
        val text = block.text ?: return false
        // Near the block start the available prefix is shorter than the stored one; e.g. a stored
        // prefix "abc" with the match at offset 1 compares only one character.
        val prefStart = (range.location - quote.prefix.length).coerceAtLeast(0)
        val actualPrefix = text.substring(
            prefStart,
            prefStart + minOf(range.location, quote.prefix.length),
        )
        val sufEnd = minOf(text.length, range.end + quote.suffix.length)
        val actualSuffix = text.substring(range.end, maxOf(range.end, sufEnd))

        // Either side may be the truncated one, so context clipped at a block edge still counts as
        // a match.
        val prefixOK = quote.prefix.isEmpty() ||
                quote.prefix.endsWith(actualPrefix) ||
                actualPrefix.endsWith(quote.prefix)
        val suffixOK = quote.suffix.isEmpty() ||
                quote.suffix.startsWith(actualSuffix) ||
                actualSuffix.startsWith(quote.suffix)
        return prefixOK && suffixOK
    }

    /**
     * Caches a document render's blocks by source page for fast owner lookup.
     * Figures, tables and blocks without quads are not indexed.
     */
    class BlockOwnerIndex(document: AnchorDocument) {
        /**
         * The source blocks with their original indices; [candidates] returns
         * blocks in this order.
         */
        private val blocks: List<AnchorBlock> = document.blocks
        private val indicesByPage: Map<Int, List<Int>> = buildMap<Int, MutableList<Int>> {
            for ((blockIndex, block) in blocks.withIndex()) {
                // Figures, tables and quadless blocks never become owners.
                if (block.kind == "figure" || block.kind == "table" || block.quads.isEmpty()) continue
                for (page in block.quads.map { it.page }.toSet()) {
                    getOrPut(page) { mutableListOf() } += blockIndex
                }
            }
        }

        fun candidates(pages: Collection<Int>): List<AnchorBlock> {
            // The sorted set removes blocks that span several requested pages and restores
            // document order.
            val indices = sortedSetOf<Int>()
            for (page in pages.toSet()) {
                indices.addAll(indicesByPage[page].orEmpty())
            }
            return indices.map { blocks[it] }
        }
    }

    // Whitespace runs separating the quote's words; empty fields from the
    // split are discarded by filter { it.isNotEmpty() }.
    private val WHITE_SPACE = Regex("\\s+")
}
