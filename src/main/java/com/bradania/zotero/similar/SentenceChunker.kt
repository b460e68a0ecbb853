package com.bradania.zotero.similar

/** Splits text into chunks of at most [maxChars] characters, cutting at the last sentence end that
 *  fits, else after the last space, else hard at the limit. */
object SentenceChunker {
    fun chunks(text: String, maxChars: Int): List<String> {
        if (text.isBlank()) return emptyList()
        // Without the maxChars <= 0 guard, target would equal start and the loop below would never
        // advance.
        if (text.length <= maxChars || maxChars <= 0) return listOf(text.trim())

        // Sentence end = CJK terminal, or one of . ! ? followed by a space, a newline or the end of
        // the string (so "3.14" doesn't split mid-number). Always break after a newline.
        val cuts = mutableListOf<Int>()
        for (i in text.indices) {
            val c = text[i]
            if (c == '\n') { cuts.add(i + 1); continue }
            if (c == '!' || c == '.' || c == '?') {
                // A terminator at the very end of the text counts as followed by a space.
                val next = if (i + 1 < text.length) text[i + 1] else ' '
                if (next == ' ' || next == '\n') cuts.add(i + 1)
            } else if (c == '。' || c == '！' || c == '．' || c == '？') cuts.add(i + 1)
        }

        val pieces = mutableListOf<String>()
        var start = 0
        while (start < text.length) {
            val target = minOf(start + maxChars, text.length)
            val end = if (target >= text.length) text.length else {
                var best: Int? = null
                // Cuts must lie in start+1..target so every piece advances. For start 0, maxChars
                // 100 and cuts [40, 95, 130], end is 95.
                for (cut in cuts.asReversed()) if (cut in (start + 1)..target) { best = cut; break }
                best
                    ?: (target - 1 downTo start + 1).firstOrNull { text[it] == ' ' }
                        ?.let { it + 1 }          // fall back to the last space
                    ?: target                    // no break point: hard split at target
            }
            // Whitespace-only pieces trim to "" and are removed by the filter below.
            pieces.add(text.substring(start, end).trim().takeIf(String::isNotEmpty) ?: "")
            start = end
        }
        return pieces.filter(String::isNotEmpty)
    }
}
