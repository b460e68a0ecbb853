package com.bradania.zotero.pdf

/** One page's characters and the glyphs that render them. */
class PageGlyphCharacters(
    /** Glyph index per character, negative where there is none. */
    private val glyphOfCharacter: IntArray,
    /** Unicode code point per character. */
    private val unicode: IntArray,
) {
    init {
        // Both arrays are indexed by character, so their lengths must match.
        require(glyphOfCharacter.size == unicode.size) {
            "${glyphOfCharacter.size} glyphs for ${unicode.size} characters"
        }
    }

    /**
     * The characters rendered by the sorted [glyphs], in character order,
     * leaving out spaces and control characters.
     */
    fun characters(glyphs: IntArray): IntArray {
        if (glyphs.isEmpty()) return IntArray(0)
        val found = mutableListOf<Int>()
        for (c in glyphOfCharacter.indices) {
            val glyph = glyphOfCharacter[c]
            // binarySearch relies on glyphs being sorted ascending; characters with no glyph are
            // skipped before the search.
            if (glyph < 0 || glyphs.binarySearch(glyph) < 0) continue
            // Spaces and control characters are skipped.
            val code = unicode[c]
            if (code <= ' '.code || Character.isISOControl(code) || CoreGlyphJoin.isSpaceCharacter(code)) continue
            found.add(c)
        }
        return found.toIntArray()
    }

    /**
     * What the listed characters stand for, as text; indices out of range and
     * invalid code points are skipped.
     */
    fun spell(characters: IntArray): String {
        val builder = StringBuilder()
        for (c in characters) {
            val code = unicode.getOrNull(c) ?: continue
            // Zero and invalid code points add nothing.
            if (code > 0 && Character.isValidCodePoint(code)) builder.appendCodePoint(code)
        }
        return builder.toString()
    }

    companion object {
        /** The maximal consecutive runs of an ascending list of index values. */
        fun runs(characters: IntArray): List<IntRange> {
            val runs = mutableListOf<IntRange>()
            var start = -1
            // last starts at -2 so that index 0 still opens a new run.
            var last = -2
            for (c in characters) {
                // A gap closes the current run, so 1,2,3,7,8 gives 1..3 and 7..8.
                if (c != last + 1) {
                    if (start >= 0) runs.add(start..last)
                    start = c
                }
                last = c
            }
            // This flushes the open run; empty input leaves start at -1 and returns no runs.
            if (start >= 0) runs.add(start..last)
            return runs
        }
    }
}
