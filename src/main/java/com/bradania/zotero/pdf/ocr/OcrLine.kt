package com.bradania.zotero.pdf.ocr

class OcrLine(
    val text: String,
    val minX: Double,
    val minY: Double,
    val maxX: Double,
    val maxY: Double,
    val vertical: Boolean,
    charEdges: List<Double>,
    val confidence: Float
) {
    /** Per-character boundary coordinates along the reading axis, in page space. */
    val charEdges: List<Double> =
        sanitizedEdges(charEdges, text.length, if (vertical) minY else minX, if (vertical) maxY else maxX)

    constructor(
        text: String,
        rect: OcrRect,
        charEdges: List<Double>,
        confidence: Float,
        vertical: Boolean = false
    ) : this(
        text = text,
        minX = rect.minX,
        minY = rect.minY,
        maxX = rect.maxX,
        maxY = rect.maxY,
        vertical = vertical,
        charEdges = charEdges,
        confidence = confidence
    )

    val rect: OcrRect get() = OcrRect(minX, minY, maxX, maxY)

    val width: Double get() = (maxX - minX).coerceAtLeast(0.0)
    val height: Double get() = (maxY - minY).coerceAtLeast(0.0)

    /**
     * Sub-rectangle for the [start, end) characters: bounded by their edges along the
     * reading axis and by the full line extent across it. Falls back to the whole line
     * rectangle for invalid ranges or degenerate edges.
     */
    fun rectForCharacters(start: Int, end: Int): OcrRect {
        // Edges must number one more than the characters. Empty text keeps its two fallback edges,
        // so it always gets the whole line.
        if (start < 0 || end > text.length || start >= end || charEdges.size != text.length + 1) return rect
        val eLo = charEdges[start]
        val eHi = charEdges[end]
        // Edges may run descending along the axis, so order the pair before building the
        // rectangle.
        val lo = minOf(eLo, eHi)
        val hi = maxOf(eLo, eHi)
        // Monotonic sanitizing can leave neighbouring edges equal. A zero-width range falls back
        // to the whole line.
        if (hi <= lo) return rect
        return if (vertical) OcrRect(minX, lo, maxX, hi) else OcrRect(lo, minY, hi, maxY)
    }

    /**
     * The range from the first to the last character whose center falls within
     * [lo - slop, hi + slop] on the reading axis, or null if none does.
     */
    fun characterRangeCoveringSpan(lo: Double, hi: Double, slop: Double = 1.5): IntRange? {
        val length = text.length
        if (length == 0 || charEdges.size != length + 1) return null
        // These sentinels stay crossed when no midpoint matches, so the result is null. For
        // example, edges 0,10,20,30 with lo=12 and hi=18 give midpoints 5,15,25, and only 15 is
        // within 10.5..19.5, giving 1..1.
        var first = Int.MAX_VALUE
        var last = -1
        for (i in 0 until length) {
            val mid = (charEdges[i] + charEdges[i + 1]) / 2.0
            if (mid >= lo - slop && mid <= hi + slop) {
                first = minOf(first, i)
                last = maxOf(last, i)
            }
        }
        return if (last < first) null else first..last
    }

    fun preview(start: Int, end: Int, radius: Int = 40): String {
        if (start < 0 || end > text.length) return text
        // With length 100, start=50, end=55 and radius 40, the window is 10..95 and gets an
        // ellipsis on both sides.
        val previewStart = (start - radius).coerceAtLeast(0)
        val previewEnd = (end + radius).coerceAtMost(text.length)
        val prefix = if (previewStart > 0) "…" else ""
        val suffix = if (previewEnd < text.length) "…" else ""
        return prefix + text.substring(previewStart, previewEnd) + suffix
    }

    override fun equals(other: Any?): Boolean =
        other is OcrLine &&
            text == other.text &&
            minX == other.minX &&
            minY == other.minY &&
            maxX == other.maxX &&
            maxY == other.maxY &&
            vertical == other.vertical &&
            charEdges == other.charEdges &&
            confidence == other.confidence

    /**
     * Hashes only text and charEdges, which equals also compares, so equal lines always hash
     * equal.
     */
    override fun hashCode(): Int = text.hashCode() * 31 + charEdges.hashCode()

    override fun toString(): String = "OcrLine($text, $rect, vertical=$vertical)"

    companion object {
        /**
         * Clamps the edges into the line extent and makes them monotonic in the direction
         * given by the first and last edge. Falls back to an even division of the line when
         * the edge count doesn't match or any edge is non-finite.
         */
        fun sanitizedEdges(edges: List<Double>, count: Int, lo: Double, hi: Double): List<Double> {
            // No characters still yields the two line ends.
            if (count <= 0) return listOf(lo, hi)
            if (edges.size != count + 1) return evenEdges(count, lo, hi)
            if (!edges.all { it.isFinite() }) return evenEdges(count, lo, hi)
            val ascending = edges[count] >= edges[0]
            // Clamping uses the ordered bounds, so lo greater than hi works too.
            val clamped = edges.map { it.coerceIn(minOf(lo, hi), maxOf(lo, hi)) }.toMutableList()
            // A running max (or min) forces monotonic edges. For example, 0,12,8,20 ascending
            // becomes 0,12,12,20, leaving a zero-width character.
            for (i in 1..count) {
                clamped[i] = if (ascending) maxOf(clamped[i], clamped[i - 1]) else minOf(clamped[i], clamped[i - 1])
            }
            return clamped
        }

        fun evenEdges(count: Int, lo: Double, hi: Double): List<Double> {
            if (count <= 0) return listOf(lo, hi)
            // With count=4, lo=0 and hi=10, this gives 0, 2.5, 5, 7.5, 10.
            val step = (hi - lo) / count
            return (0..count).map { lo + step * it }
        }
    }
}
