package com.bradania.zotero.reading

/**
 * Maps a semantic text offset to a PDF.js page character index, given the positions of
 * characters inserted into the semantic text ([inserted]) and of PDF.js characters missing
 * from it ([omitted]), both in semantic text offsets.
 */
object LinePdfMap {
    /** Start index: omitted characters at [offset] itself are counted (skipped over). */
    fun startIndex(
        pdfStart: Int,
        offset: Int,
        inserted: List<Int>,
        omitted: List<Int>,
    ): Int = pdfStart + offset - inserted.count { it < offset } + omitted.count { it <= offset }

    /** End index: omitted characters at [offset] itself are not counted. */
    fun endIndex(
        pdfStart: Int,
        offset: Int,
        inserted: List<Int>,
        omitted: List<Int>,
    ): Int = pdfStart + offset - inserted.count { it < offset } + omitted.count { it < offset }

    /** PDF.js range containing semantic [from, to). */
    fun range(
        pdfStart: Int,
        from: Int,
        to: Int,
        inserted: List<Int>,
        omitted: List<Int>,
    ): IntRange =
        startIndex(pdfStart, from, inserted, omitted) until endIndex(pdfStart, to, inserted, omitted)

    /**
     * Disjoint PDF.js ranges covering semantic [from, to), split at every omitted anchor strictly
     * inside the span so that the omitted characters themselves are left out.
     */
    fun ranges(
        pdfStart: Int,
        from: Int,
        to: Int,
        inserted: List<Int>,
        omitted: List<Int>,
    ): List<IntRange> {
        val whole = range(pdfStart, from, to, inserted, omitted)
        if (whole.isEmpty()) return emptyList()
        val out = ArrayList<IntRange>()
        var segmentStart = whole.first
        // Several omitted characters at one anchor form a single step, so each anchor is visited
        // once.
        for (anchor in omitted.filter { it > from && it < to }.distinct()) {
            val afterStep = startIndex(pdfStart, anchor, inserted, omitted)
            // With pdfStart 0, from 0, to 6 and omitted [3,3], the whole range is 0..7. Anchor 3
            // gives afterStep 5 and stepStart 3, so the result is 0 until 3 and 5..7, which
            // excludes PDF characters 3 and 4.
            val stepStart = afterStep - omitted.count { it == anchor }
            // An empty segment is skipped when a step begins right at the segment start.
            if (stepStart > segmentStart) out += segmentStart until stepStart
            segmentStart = afterStep
        }
        if (whole.last >= segmentStart) out += segmentStart..whole.last
        return out
    }

    /** PDF.js end index for a semantic [length]-character span; every omitted character counts. */
    fun spanEnd(
        pdfStart: Int,
        length: Int,
        inserted: List<Int>,
        omitted: List<Int>,
    ): Int = pdfStart + length - inserted.count { it < length } + omitted.size

    /**
     * Derives (inserted, omitted) records from a per-character pdfIndex. [lastIndex] is the PDF.js
     * index reached at the end; any gap after the last entry counts as omitted at the end. Returns
     * null on a non-monotone pdfIndex.
     */
    fun records(pdfIndex: IntArray, lastIndex: Int = pdfIndex.lastOrNull() ?: -1): Pair<List<Int>, List<Int>>? {
        if (pdfIndex.isEmpty()) return emptyList<Int>() to emptyList()
        val pendingGap = ArrayList<Int>()
        val pendingLeadingFakes = ArrayList<Int>()
        for (text in 1 until pdfIndex.size) {
            // A delta of 0 records an inserted character at text. A delta greater than 1 records
            // delta-1 omitted characters there. For example, [0,1,1,4] gives inserted [2] and
            // omitted [3,3].
            val delta = pdfIndex[text] - pdfIndex[text - 1]
            if (delta < 0) return null
            if (delta == 0) pendingGap += text else repeat(delta - 1) { pendingLeadingFakes += text }
        }
        val trailing = lastIndex - pdfIndex.last()
        // A negative trailing gap adds nothing.
        repeat(maxOf(0, trailing)) { pendingLeadingFakes += pdfIndex.size }
        return pendingGap to pendingLeadingFakes
    }

    /** Records for the part of a layer from [cut] on, in that part's own coordinates. */
    fun cut(
        cut: Int,
        inserted: List<Int>,
        omitted: List<Int>,
    ): Pair<List<Int>, List<Int>> =
        inserted.filter { it >= cut }.map { it - cut } to omitted.filter { it > cut }.map { it - cut }

    /** Records moved [by] characters. */
    fun shifted(
        by: Int,
        inserted: List<Int>,
        omitted: List<Int>,
    ): Pair<List<Int>, List<Int>> =
        inserted.map { it + by } to omitted.map { it + by }
}
