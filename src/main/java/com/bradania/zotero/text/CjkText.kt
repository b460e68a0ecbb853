package com.bradania.zotero.text

/**
 * CJK-aware handling of generated whitespace. A run of spaces, tabs, CR or
 * LF is dropped where the characters around it join without a space: two
 * CJK characters, CJK beside punctuation, or two punctuation marks of which
 * one is CJK punctuation.
 *
 * With glyph boxes, a run beside a word character (a letter or digit outside
 * the CJK blocks) is also dropped when the run draws nothing, the boxes on
 * both sides share a row or a column, and the gap between them is below
 * [TOUCHING] of the glyph size (or of the tallest glyph on that line).
 * Without boxes only the script rule applies.
 */
object CjkText {

    /** Indices into a glyph box `[left, bottom, right, top]`. */
    private const val LEFT = 0
    private const val BOTTOM = 1
    private const val RIGHT = 2
    private const val TOP = 3

    /** Least overlap, as a fraction of the smaller box, for two boxes to share a line. */
    private const val LINE_OVERLAP = 0.5f

    /**
     * Most an elided gap may span, as a fraction of the glyph size across the
     * line (height in horizontal text, width in vertical text).
     */
    const val TOUCHING = 0.15f

    /**
     * Collapse generated whitespace that falls directly between two parts
     * that join without a space. Only generated runs (spaces, tabs, CR, LF)
     * are candidates: NBSP and other non-breaking spaces are kept verbatim.
     */
    fun collapseSpaces(s: String): String = collapse(s, boxOf = null)

    /**
     * Geometry-assisted collapse: besides the script rule, a run beside a
     * word character is dropped when the boxes on both sides share a line
     * and the gap between them is small against their size.
     *
     * @param boxOf yields the box `[left, bottom, right, top]` of the
     *     character at an index, or null when it has none.
     */
    fun collapseSpaces(
        s: String,
        boxOf: (Int) -> FloatArray?,
    ): String = collapse(s, boxOf)

    /**
     * Scan the generated runs. The first elision starts the output; input
     * without elisions is returned as is.
     */
    private fun collapse(
        s: String,
        boxOf: ((Int) -> FloatArray?)?,
    ): String {
        val n = s.length
        // Allocated only at the first elision, so input with nothing to drop costs no copy and
        // comes back as the same instance.
        var out: StringBuilder? = null
        // Start of the input not yet copied to out; each elision copies up to its run and then
        // skips past it.
        var copied = 0
        var i = 0
        // Created at the first geometry check only, so calls without boxes never scan the string
        // for line sizes.
        var lines: LineSizes? = null
        while (i < n) {
            if (!s[i].isGeneratedSpace()) {
                i++
                continue
            }
            val start = i
            do {
                i++
            } while (i < n && s[i].isGeneratedSpace())
            val end = i
            /* Runs at either end of the string are kept. */
            if (start == 0 || end == n) continue
            // Read as code points, not chars, so a supplementary ideograph beside the run is
            // judged whole rather than as a surrogate half.
            val b = s.codePointBefore(start)
            val c = s.codePointAt(end)
            // The script rule is tried first and boxes only when it fails. Example: "漢 字" becomes
            // "漢字", while "word 漢" keeps its space unless the boxes close it up.
            if (joinsWithoutSpace(b, c) ||
                (boxOf != null &&
                    closesUpByBoxes(
                        s, start, end, b, c, boxOf,
                        lines ?: LineSizes(s, boxOf).also { lines = it },
                    )
                )
            ) {
                (out ?: StringBuilder(n).also { out = it }).append(s, copied, start)
                // The run itself is never copied; the next copy starts after it.
                copied = end
            }
        }
        val built = out ?: return s
        return built.append(s, copied, n).toString()
    }

    /**
     * Largest cross-axis box extent among the glyphs sharing a line with a
     * given box, cached for the last line asked about.
     */
    private class LineSizes(
        private val s: String,
        private val boxOf: (Int) -> FloatArray?,
    ) {
        private var ref: FloatArray? = null
        private var horizontal = true
        private var size = 0f

        fun of(
            right: FloatArray,
            horizontal: Boolean,
        ): Float {
            // While the new box shares a line with the last one, the cached size is reused, so
            // gaps on one line cost one scan of the string, not one per gap.
            ref?.let { cached ->
                if (this.horizontal == horizontal && sharesLine(cached, right, horizontal)) {
                    return maxOf(size, right.extent(horizontal))
                }
            }
            var width = right.extent(horizontal)
            var j = 0
            while (j < s.length) {
                boxOf(j)?.let { box ->
                    if (box.hasArea() && sharesLine(right, box, horizontal)) {
                        width = maxOf(width, box.extent(horizontal))
                    }
                }
                // Steps by code point, so boxOf is asked only at code point starts.
                j += Character.charCount(s.codePointAt(j))
            }
            ref = right
            this.horizontal = horizontal
            size = width
            return width
        }
    }

    private fun isWord(codePoint: Int): Boolean = !isCjk(codePoint) && Character.isLetterOrDigit(codePoint)

    /**
     * Null, short arrays and empty or inverted boxes all count as no box, which keeps the index
     * reads below in bounds.
     */
    private fun FloatArray?.hasArea(): Boolean = this != null && size >= 4 && this[2] > this[0] && this[3] > this[1]

    private fun FloatArray.width(): Float = this[2] - this[0]

    private fun FloatArray.height(): Float = this[3] - this[1]

    private fun FloatArray.extent(horizontal: Boolean): Float = if (horizontal) height() else width()

    private fun FloatArray.overlapX(other: FloatArray): Float = minOf(this[2], other[2]) - maxOf(this[0], other[0])

    private fun FloatArray.overlapY(other: FloatArray): Float = minOf(this[3], other[3]) - maxOf(this[1], other[1])

    private fun sharesLine(
        left: FloatArray,
        right: FloatArray,
        horizontal: Boolean,
    ): Boolean = if (horizontal) {
        // Example: heights 10 and 6 overlapping by 3 share a row, since 3 >= 6 * 0.5.
        right.overlapY(left) >= minOf(left.height(), right.height()) * LINE_OVERLAP
    } else {
        left.overlapX(right) >= minOf(left.width(), right.width()) * LINE_OVERLAP
    }

    private fun closesUpByBoxes(
        s: String,
        runStart: Int,
        end: Int,
        before: Int,
        after: Int,
        boxOf: (Int) -> FloatArray?,
        lines: LineSizes,
    ): Boolean {
        /* Only a gap beside a word character is judged by geometry, and a
         * run that draws anything keeps its space. */
        if (!isWord(before) && !isWord(after)) return false
        // A space with a box of its own was drawn, so its run is kept.
        for (i in runStart until end) if (boxOf(i).hasArea()) return false
        // Boxes of the character before the run and of the one after it.
        var leftI = runStart - Character.charCount(before)
        val left = boxOf(leftI)?.takeIf { it.hasArea() } ?: return false
        val right = boxOf(end)?.takeIf { it.hasArea() } ?: return false
        val H = sharesLine(left, right, horizontal = true)
        // A column is tried only when the boxes share no row.
        val V = !H && sharesLine(left, right, horizontal = false)
        // Boxes on neither a common row nor a common column keep the space.
        if (!H && !V) return false
        // Gap along the line, measured in either direction.
        val gap =
            if (H) {
                // The larger of both orders gives the gap whichever box comes first; overlapping
                // boxes give a negative gap, which is always elided.
                maxOf(right[LEFT] - left[RIGHT], left[LEFT] - right[RIGHT])
            } else {
                maxOf(left[BOTTOM] - right[TOP], right[BOTTOM] - left[TOP])
            }
        // Checked first against the two glyphs, then against the tallest glyph on the line, so a
        // small glyph beside larger text can still close up. Example: heights 10 with a gap of 2
        // fail 2 < 1.5 but pass 2 < 3 when the tallest glyph on the line is 20.
        if (gap < maxOf(left.extent(H), right.extent(H)) * TOUCHING) return true
        return gap < lines.of(left, H) * TOUCHING
    }

    /**
     * Whether two code points meet without a space between them.
     */
    fun joinsWithoutSpace(
        before: Int,
        after: Int,
    ): Boolean {
        val beforeCjk = isCjk(before)
        val afterCjk = isCjk(after)
        // CJK beside CJK, or beside any punctuation, joins before the punctuation-pair rule is
        // reached.
        if (beforeCjk && afterCjk) return true
        val beforePunct = isPunctuation(before)
        val afterPunct = isPunctuation(after)
        if ((beforeCjk && afterPunct) || (beforePunct && afterCjk)) return true
        if (!beforePunct || !afterPunct) return false
        /* Two punctuation marks join only when one of them is CJK punctuation. */
        return isCjkPunctuation(before) || isCjkPunctuation(after)
    }

    fun isPunctuation(codePoint: Int): Boolean = codePoint in 0x21..0x2F ||
        codePoint in 0x3A..0x40 ||
        codePoint in 0x5B..0x60 ||
        codePoint in 0x7B..0x7E ||
        codePoint in 0xA1..0xBF ||
        codePoint in 0x2010..0x2027 ||
        codePoint in 0x2030..0x205E ||
        isCjkPunctuation(codePoint)

    /**
     * Only these four are generated; the ideographic space U+3000 and other spaces stay as text.
     */
    private fun Char.isGeneratedSpace(): Boolean =
        this == ' ' || this == '\t' || this == '\r' || this == '\n'

    /** Whether the code point lies in a CJK block. */
    fun isCjk(codePoint: Int): Boolean =
        codePoint in 0x1100..0x11FF || // Hangul Jamo
            codePoint in 0x2E80..0x2FDF || // CJK radicals, Kangxi
            codePoint in 0x3000..0x303F || // CJK symbols and punctuation
            codePoint in 0x3040..0x309F || // Hiragana
            codePoint in 0x30A0..0x30FF || // Katakana
            codePoint in 0x3100..0x312F || // Bopomofo
            codePoint in 0x3130..0x318F || // Hangul compatibility Jamo
            codePoint in 0x31A0..0x31BF || // Bopomofo extended
            codePoint in 0x31F0..0x31FF || // Katakana phonetic extensions
            codePoint in 0x3200..0x33FF || // Enclosed CJK letters, CJK compatibility
            codePoint in 0x3400..0x4DBF || // Ext. A
            codePoint in 0x4E00..0x9FFF || // Unified ideographs
            codePoint in 0xA960..0xA97F || // Jamo Extended-A
            codePoint in 0xAC00..0xD7FF || // Hangul syllables and Jamo Ext-B
            codePoint in 0xF900..0xFAFF || // Compatibility ideographs
            codePoint in 0xFE30..0xFE4F || // CJK compatibility forms
            codePoint in 0xFF00..0xFFEF || // half/fullwidth forms
            codePoint in 0x20000..0x3134F // Ext. B–G, compatibility supplement

    /** CJK, vertical-form and fullwidth punctuation. */
    fun isCjkPunctuation(codePoint: Int): Boolean =
        codePoint in 0x3001..0x3003 ||
            codePoint in 0x3008..0x3011 ||
            codePoint in 0x3014..0x301F ||
            codePoint == 0x3030 ||
            codePoint == 0x303D ||
            codePoint in 0xFE10..0xFE1F ||
            codePoint in 0xFE30..0xFE4F ||
            codePoint in 0xFF01..0xFF0F ||
            codePoint in 0xFF1A..0xFF20 ||
            codePoint in 0xFF3B..0xFF40 ||
            codePoint in 0xFF5B..0xFF65

    /**
     * `true` if any code point of [s] is in a CJK block.
     */
    fun hasCjk(s: String): Boolean {
        var i = 0
        // Walks by code point: surrogate halves fall in no CJK range, so a char-by-char walk would
        // miss supplementary ideographs.
        while (i < s.length) {
            val c = s.codePointAt(i)
            if (isCjk(c)) return true
            i += Character.charCount(c)
        }
        return false
    }
}
