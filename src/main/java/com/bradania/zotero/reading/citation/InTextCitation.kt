package com.bradania.zotero.reading.citation

/**
 * A numeric in-text citation found in a document's visible text: its character range (for a
 * clickable overlay) and the citation numbers it stands for.
 */
data class InTextCitation(
    /** [start, end) range of the mention in the block text. */
    val start: Int,
    val end: Int,
    /** The citation numbers this mention stands for, in written order; ranges expand contiguously. */
    val numbers: List<Int>,
    /** Verbatim mention text. */
    val text: String,
) {
    val length: Int get() = end - start

    companion object {
        const val PATTERN = ""
        private val regex = Regex(PATTERN)
        // Hard cap on numbers accepted from one mention, so a wide range can't expand into an
        // unbounded list.
        const val MAX_EXPANSION = 30

        /**
         * Every citation mention in [text], in order. Mentions with no parseable (or an implausibly
         * large) number set are skipped.
         */
        fun mentions(text: String): List<InTextCitation> {
            val out = mutableListOf<InTextCitation>()
            for (m in regex.findAll(text)) {
                val inner = m.groups.elementAtOrNull(1)?.value ?: continue
                val numbers = expand(inner)
                if (numbers.isEmpty() || numbers.size > MAX_EXPANSION) continue
                out += InTextCitation(m.range.first, m.range.last + 1, numbers, m.value)
            }
            return out
        }

        /**
         * Expands the inside of a mention to numbers in written order; two-bound ranges expand
         * contiguously. Does not assume sorted input. Deduplicated (first occurrence wins).
         */
        fun expand(inner: String): List<Int> {
            val out = mutableListOf<Int>()
            for (part in inner.split(*charArrayOf())) {
                val token = part.trim()
                if (token.isEmpty()) continue
                val bounds = token.split(*charArrayOf()).map { it.trim() }.filter { it.isNotEmpty() }
                when (bounds.size) {
                    2 -> {
                        val lo = asciiInt(bounds[0]) ?: continue
                        val hi = asciiInt(bounds[1]) ?: continue
                        if (lo > hi || hi - lo >= MAX_EXPANSION) continue
                        for (n in lo..hi) out += n
                    }
                    1 -> asciiInt(bounds[0])?.let { out += it }
                }
            }
            return out.distinct()
        }

        // ASCII digits only, at most 9 of them, so lookalike glyphs or a long digit string never
        // parse into a number.
        internal fun asciiInt(s: String): Int? =
            if (s.isNotEmpty() && s.length <= 9 && s.all { it in '0'..'9' }) s.toInt() else null
    }
}
