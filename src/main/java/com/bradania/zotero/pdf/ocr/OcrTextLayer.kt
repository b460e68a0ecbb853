package com.bradania.zotero.pdf.ocr

import kotlin.math.max
import kotlin.math.min

/**
 * The recognised text of a whole scanned PDF: one [OcrPage] per recognised PAGE, indexed by its
 * position in the file. Pages that were never recognised are simply absent, and
 * [recognizedPageIndices] is read from the pages themselves so the two can never drift.
 */
data class OcrTextLayer(
    val pageCount: Int,
    val pages: List<OcrPage> = emptyList(),
    /** The scripts read as. */
    val languages: List<String> = emptyList(),
) {
    val recognizedPageIndices: Set<Int>
        get() = pages.mapTo(HashSet()) { it.pageIndex }

    fun page(pageIndex: Int): OcrPage? = pages.firstOrNull { it.pageIndex == pageIndex }

    /** The layer with `page` recorded, replacing any page already held at that index, with the
     * pages kept in index order. */
    fun merged(page: OcrPage): OcrTextLayer {
        // Example: with pages at 0 and 5, merging a page at 2 gives 0, 2, 5; merging another page
        // at 5 replaces the old one.
        val others = pages.filterNot { it.pageIndex == page.pageIndex }
        return copy(pages = (others + page).sortedBy { it.pageIndex })
    }

    /**
     * Existing languages keep their order, and new ones are appended once: [a, b] with [b, c]
     * gives [a, b, c].
     */
    fun withLanguages(scripts: Collection<String>): OcrTextLayer =
        copy(languages = (languages + scripts).distinct())

    /** Finds `query` in every recognised page, in reading order, capped at `limit`. */
    fun search(query: String, limit: Int = MAX_MATCHES): List<OcrMatch> {
        val needle = TextFold.fold(query.trim()).text
        // A query that folds to nothing, such as only spaces, never matches.
        if (needle.isEmpty() || limit <= 0) return emptyList()
        val matches = mutableListOf<OcrMatch>()
        // Sorted here as well, because a layer built directly through the constructor may hold
        // pages out of order.
        for (page in pages.sortedBy { it.pageIndex }) {
            page.lines.forEachIndexed { lineIndex, line ->
                val haystack = TextFold.fold(line.text)
                var from = 0
                // A match directly followed by a voicing mark is skipped, and the scan retries one
                // character further on.
                val maxStart = haystack.text.length - needle.length
                while (from <= maxStart) {
                    val at = haystack.text.indexOf(needle, from)
                    if (at < 0) break
                    val endsDamagedHere =
                        at + needle.length < haystack.text.length && TextFold.isVoicingMark(haystack.text[at + needle.length])
                    if (endsDamagedHere) {
                        // Moving on by one character, not past the whole match, lets an occurrence
                        // that starts inside the skipped one still be found.
                        from = at + 1
                        continue
                    }
                    // origin maps a folded index back to its index in line.text, since folding can
                    // change the text's length.
                    val start = haystack.origin[at]
                    // A match ending at the end of the folded text has no origin entry there, so
                    // it ends at the line's end. The end is at least start + 1, so a match never
                    // covers zero characters.
                    val end = max(haystack.origin.getOrElse(at + needle.length) { line.text.length }, start + 1)
                    matches += OcrMatch(
                        pageIndex = page.pageIndex,
                        lineIndex = lineIndex,
                        start = start,
                        end = end,
                        rect = line.rectForCharacters(start, end),
                        preview = line.preview(start, end),
                        matchedText = line.text.substring(start, end),
                    )
                    if (matches.size >= limit) return matches
                    // After a match, the scan resumes past it, so matches never overlap.
                    from = at + needle.length
                }
            }
        }
        return matches
    }

    /**
     * What a highlight stroke on a recognised page selects: on every line a stroke overlaps across
     * the line by at least half of the thinner of the two, the characters the stroke spans along
     * the line. Spans of several strokes on one line are joined into one. Null when the page has no
     * layer or nothing is selected.
     */
    fun highlight(strokeRects: List<OcrRect>, pageIndex: Int): OcrHighlight? {
        val page = page(pageIndex) ?: return null
        // Selected character range per line index, in line order.
        val ranges = sortedMapOf<Int, IntRange>()
        for (stroke in strokeRects) {
            // Strokes with no width or height select nothing.
            if (stroke.width <= 0.0 || stroke.height <= 0.0) continue
            page.lines.forEachIndexed { lineIndex, line ->
                val overlap: Double
                val strokeExtent: Double
                val sideExtent: Double
                // On a vertical line the across-line axis is x and the along-line axis is y; a
                // horizontal line swaps them.
                if (line.vertical) {
                    overlap = min(stroke.maxX, line.maxX) - max(stroke.minX, line.minX)
                    sideExtent = line.width
                    strokeExtent = stroke.width
                } else {
                    overlap = min(stroke.maxY, line.maxY) - max(stroke.minY, line.minY)
                    sideExtent = line.height
                    strokeExtent = stroke.height
                }
                if (overlap <= 0.0 || sideExtent <= 0.0) return@forEachIndexed
                val reach = min(sideExtent, strokeExtent)
                if (overlap < reach * 0.5) return@forEachIndexed
                val span = if (line.vertical) {
                    line.characterRangeCoveringSpan(stroke.minY, stroke.maxY)
                } else {
                    line.characterRangeCoveringSpan(stroke.minX, stroke.maxX)
                } ?: return@forEachIndexed
                val held = ranges[lineIndex]
                ranges[lineIndex] = if (held != null) {
                    // Spans are joined into one range even when they are apart: 2..4 and 9..11
                    // give 2..11, selecting the characters between.
                    IntRange(min(held.first, span.first), max(held.last, span.last))
                } else {
                    span
                }
            }
        }
        if (ranges.isEmpty()) return null

        val rects = mutableListOf<OcrRect>()
        val texts = mutableListOf<String>()
        for ((lineIndex, run) in ranges) {
            val line = page.lines[lineIndex]
            val rect = line.rectForCharacters(run.first, run.last + 1)
            // A line whose selected rectangle is at most half a unit wide or high is dropped,
            // along with its text.
            if (rect.width <= 0.5 || rect.height <= 0.5) continue
            rects += rect
            texts += line.text.substring(run.first, run.last + 1)
        }
        if (rects.isEmpty()) return null
        val text = joinLines(texts)
        if (text.isEmpty()) return null
        return OcrHighlight(rects, text)
    }

    companion object {
        const val SCHEMA_VERSION = 1
        const val MAX_MATCHES = 400

        /**
         * Joins the trimmed parts with ONE space, and with none between two CJK characters. Empty
         * parts are skipped.
         */
        fun joinLines(parts: List<String>): String {
            val out = StringBuilder()
            for (part in parts) {
                val trimmed = part.trim()
                if (trimmed.isEmpty()) continue
                if (out.isEmpty()) {
                    out.append(trimmed)
                } else if (isCJK(out.codePointBefore(out.length)) && isCJK(trimmed.codePointAt(0))) {
                    out.append(trimmed)
                } else {
                    out.append(' ').append(trimmed)
                }
            }
            return out.toString()
        }

        /** CJK punctuation, kana, Han, Hangul syllables, compatibility ideographs and fullwidth forms. */
        fun isCJK(codePoint: Int): Boolean =
            codePoint in 0x3000..0x303F ||
                codePoint in 0x3040..0x309F ||
                codePoint in 0x30A0..0x30FF ||
                codePoint in 0x3400..0x4DBF ||
                codePoint in 0x4E00..0x9FFF ||
                codePoint in 0xAC00..0xD7AF ||
                codePoint in 0xF900..0xFAFF ||
                codePoint in 0xFF00..0xFFEF
    }
}
