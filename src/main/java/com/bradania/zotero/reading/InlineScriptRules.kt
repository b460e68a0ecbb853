package com.bradania.zotero.reading

/**
 * Rules for detecting inline superscript/subscript runs in the text of one line, and for deciding
 * which synthesized separators are glued to the surrounding words. All offsets and lengths are
 * UTF-16 units of the line text.
 *
 * Two distinct flags come out of this object: [Run.attached] decides whether a run is emitted as a
 * block run; [LineScripts.glued] decides whether a separator is folded into the surrounding word
 * context. They are independent of each other.
 */
object InlineScriptRules {
    /** A unit at most this fraction of the dominant size is small. */
    const val SCRIPT_SIZE_RATIO = 0.75
    /** Rise, as a fraction of the dominant size, at or above which a unit is raised / at or below
     *  whose negative it is lowered. */
    const val SUPERSCRIPT_RISE = 0.12
    const val SUBSCRIPT_DROP = 0.06
    /** Largest size, as a fraction of the dominant size, at which a unit can be raised or lowered. */
    const val SHIFTED_SCRIPT_SIZE_RATIO = 0.82
    /** Units whose sizes and rises differ by at most this fraction of the dominant size are set alike. */
    const val SCRIPT_CONTINUATION_TOLERANCE = 0.05
    /** Longest line-opening small token, and longest trailing marker line. */
    const val FRAGMENT_MAX_LENGTH = 6
    /** Largest baseline shift of a trailing marker line, as a fraction of the preceding line's font size. */
    const val MARKER_MAX_RISE = 0.5
    /** Characters a marker list may consist of; the reference marks among them aren't compared for alignment. */
    private const val MARKER_CHARACTERS = "0123456789,*∗†‡§¶‖"
    private const val REFERENCE_MARKS = "*∗†‡§¶‖"
    /** Punctuation that may end the line a trailing marker follows. */
    private const val CLOSING_MARKS = ".,;:!?\"'"
    /** Largest gap, as a fraction of the base size, at which a generated separator is glued. */
    const val SEPARATOR_GLUE_MAX_GAP = 0.15

    private val WHITESPACE = Regex("[\\s\\p{Z}\\u0085]+")

    /** Whether a unit of this size and rise is raised or lowered relative to the dominant size. */
    fun isShiftedScript(size: Double, rise: Double, dominantSize: Double): Boolean {
        // A non-positive or NaN dominant size never yields a script.
        if (dominantSize > 0.0) {
            val level = shiftLevel(size, rise, dominantSize)
            if (level == Level.SUPERSCRIPT || level == Level.SUBSCRIPT) return true
        }
        return false
    }

    private fun shiftLevel(size: Double, rise: Double, dominantSize: Double): Level = when {
        // A unit must be positive and at most 0.82 of the dominant size to be raised, lowered or
        // small; a NaN size also lands here as BODY. With dominant size 10: size ≤ 8.2 may shift,
        // rise ≥ 1.2 is superscript, rise ≤ -0.6 is subscript.
        !(size > 0.0 && size <= dominantSize * SHIFTED_SCRIPT_SIZE_RATIO) -> Level.BODY
        rise >= dominantSize * SUPERSCRIPT_RISE -> Level.SUPERSCRIPT
        rise <= -dominantSize * SUBSCRIPT_DROP -> Level.SUBSCRIPT
        // An unshifted unit between 0.75 and 0.82 of the dominant size (7.5 to 8.2 at size 10)
        // stays BODY.
        size <= dominantSize * SCRIPT_SIZE_RATIO -> Level.SMALL
        else -> Level.BODY
    }

    /**
     * Splits [text] into script runs. [sizes] and [rises] hold one value per UTF-16 unit of [text];
     * any mismatch, empty text or non-positive [dominantSize] yields no runs.
     */
    fun runs(text: String, sizes: DoubleArray, rises: DoubleArray, dominantSize: Double): List<Run> {
        val count = text.length
        // Sizes and rises must match the text unit for unit, since levels are indexed by text
        // offset.
        if (count == 0 || sizes.size != count || rises.size != count || dominantSize <= 0.0) return emptyList()

        val levels = Array(count) { i -> levelAt(text, sizes, rises, dominantSize, i) }
        val result = mutableListOf<Run>()
        var start = 0
        while (start < count) {
            val level = levels[start]
            var end = start + 1
            while (end < count && levels[end] == level) end++
            when (level) {
                Level.SMALL -> {
                    // A short small token opening the line is a fragment.
                    if (start == 0 && (end == count || levels[end] == Level.SPACE) && isFragmentToken(text, end)) {
                        result += Run(0, end, Kind.FRAGMENT, attached = false)
                    }
                }
                Level.SUPERSCRIPT, Level.SUBSCRIPT -> {
                    // Walks back over spaces to the nearest non-space unit, or -1 at line start.
                    var previous = start - 1
                    while (previous >= 0 && levels[previous] == Level.SPACE) previous--
                    val attached = when {
                        // Directly after body text.
                        previous == start - 1 && previous >= 0 -> levels[previous] == Level.BODY || levels[previous] == Level.SMALL
                        // After a space, continuing an attached run of the same level set alike.
                        previous >= 0 && levels[previous] == level -> {
                            // Only spaces lie between the two runs, and spaces emit nothing, so
                            // the last emitted run is the earlier run of this level.
                            setAlike(dominantSize, sizes, rises, previous, start) && result.lastOrNull()?.attached == true
                        }
                        // After a space that follows text, only a superscript attaches; a
                        // spaced-off subscript never does.
                        previous >= 0 -> level == Level.SUPERSCRIPT && (levels[previous] == Level.BODY || levels[previous] == Level.SMALL)
                        // A line-opening superscript is attached only when the line goes on into text.
                        level == Level.SUPERSCRIPT -> {
                            // Skips spaces and further superscripts so a leading run of marks like
                            // "1, 2" still looks ahead to the first real unit.
                            var lead = end
                            while (lead < count && (levels[lead] == Level.SPACE || levels[lead] == Level.SUPERSCRIPT)) lead++
                            lead < count && opensText(levels, text, lead)
                        }
                        else -> false
                    }
                    // Attachment also needs the run to be set uniformly or to be a marker list; a
                    // run whose units jump in size or rise is still emitted, but unattached.
                    result += Run(
                        start,
                        end - start,
                        if (level == Level.SUPERSCRIPT) Kind.SUPERSCRIPT else Kind.SUBSCRIPT,
                        attached = attached &&
                            (isOneLevel(dominantSize, sizes, rises, start, end) || isMarkerList(text, dominantSize, sizes, rises, start, end)),
                        exceedsScriptSize = (start until end).any { sizes[it] > dominantSize * SCRIPT_SIZE_RATIO },
                    )
                }
                Level.BODY, Level.SPACE -> Unit
            }
            start = end
        }
        return result
    }

    private fun levelAt(text: String, sizes: DoubleArray, rises: DoubleArray, dominantSize: Double, index: Int): Level {
        if (isSpaceUnit(text[index])) return Level.SPACE
        return shiftLevel(sizes[index], rises[index], dominantSize)
    }

    /** A body unit that starts with a letter, a number, an opening bracket or quote. */
    private fun opensText(levels: Array<Level>, text: String, index: Int): Boolean {
        if (levels[index] != Level.BODY) return false
        val scalar = firstScalarOfCharacter(text, index)
        return isLetter(scalar) || isNumber(scalar)
            || Character.getType(scalar) == Character.START_PUNCTUATION.toInt()
            || Character.getType(scalar) == Character.INITIAL_QUOTE_PUNCTUATION.toInt()
            || isCharacter(text, index, "\"'")
    }

    /** Two units are set alike when their sizes and rises differ by no more than the tolerance. */
    private fun setAlike(dominantSize: Double, sizes: DoubleArray, rises: DoubleArray, a: Int, b: Int): Boolean {
        val tolerance = dominantSize * SCRIPT_CONTINUATION_TOLERANCE
        return kotlin.math.abs(sizes[a] - sizes[b]) <= tolerance && kotlin.math.abs(rises[a] - rises[b]) <= tolerance
    }

    /** A uniformly set run stays one script: "4096" is one exponent, not four. */
    private fun isOneLevel(dominantSize: Double, sizes: DoubleArray, rises: DoubleArray, start: Int, end: Int): Boolean {
        for (index in start + 1 until end) {
            if (!setAlike(dominantSize, sizes, rises, index - 1, index)) return false
        }
        return true
    }

    /** A run made of marker characters only, whose non-reference units are set alike. */
    private fun isMarkerList(text: String, dominantSize: Double, sizes: DoubleArray, rises: DoubleArray, start: Int, end: Int): Boolean {
        var previous = -1
        for (index in start until end) {
            // Any character outside the marker set rejects the run; reference marks are skipped
            // when comparing setting.
            if (!isCharacter(text, index, MARKER_CHARACTERS)) return false
            val marker = isCharacter(text, index, REFERENCE_MARKS)
            if (!marker) {
                if (previous >= 0 && !setAlike(dominantSize, sizes, rises, previous, index)) return false
                previous = index
            }
        }
        return true
    }

    /** A token of at most [FRAGMENT_MAX_LENGTH] units, with a letter or number but no three
     *  letters in a row. */
    private fun isFragmentToken(text: String, end: Int): Boolean {
        // The token starts at 0, so end is its length. "1a" passes; "abc" fails on three letters
        // in a row; "—" fails with no letter or number.
        if (end > FRAGMENT_MAX_LENGTH) return false
        var consecutive = 0
        var significant = false
        var index = 0
        while (index < end) {
            val scalar = firstScalarOfCharacter(text, index)
            consecutive = if (isLetter(scalar)) consecutive + 1 else 0
            if (consecutive >= 3) return false
            if (isLetter(scalar) || isNumber(scalar)) significant = true
            index++
        }
        return significant
    }

    /** Script runs of a block, with offsets into the joined block text, or `null` when there are none. */
    internal fun blockRuns(
        buffer: List<DocumentStructureEstimator.Line>,
        join: () -> JoinedLines,
    ): List<BlockRun>? {
        val bodySize = DocumentStructureEstimator.dominantFontSize(buffer)
        val markers = buffer.indices.filter { isTrailingMarker(it, buffer, bodySize) }.toSet()
        // Returns before calling join, so the joined text is only built when some run or marker
        // can be placed.
        if (markers.isEmpty() && buffer.all { it.scriptRuns.isEmpty() }) return null

        val joined = join()
        val result = ArrayList<BlockRun>()
        buffer.forEachIndexed { index, line ->
            val offset = joined.offsets[index]
            val length = joined.lineTexts[index].length
            // A trailing marker line becomes one superscript over its whole text, and its own
            // script runs are not used.
            if (index in markers && length > 0) {
                result += BlockRun(offset, length, Kind.SUPERSCRIPT)
            } else {
                for (run in line.scriptRuns) {
                    if (!run.attached || run.kind == Kind.FRAGMENT) continue
                    // Clip the run to the line's joined text.
                    val clipped = minOf(run.utf16Length, maxOf(0, length - run.textOffset))
                    if (clipped > 0) {
                        result += BlockRun(
                            run.textOffset + offset,
                            clipped,
                            run.kind,
                            gluedBefore = run.gluedBefore && run.textOffset > 0,
                            gluedAfter = run.gluedAfter && clipped == run.utf16Length &&
                                run.textOffset + run.utf16Length < length,
                        )
                    }
                }
            }
        }
        return result.takeIf { it.isNotEmpty() }
    }

    /**
     * Whether line [index] is a short, small marker line (footnote numbers, reference marks) that
     * sits raised just after the end of the preceding body line on the same page.
     */
    internal fun isTrailingMarker(index: Int, buffer: List<DocumentStructureEstimator.Line>, bodySize: Float): Boolean {
        if (index <= 0) return false
        val line = buffer[index]
        val previous = buffer[index - 1]
        if (!(isScriptSizeLine(line, bodySize) && previous.pageIndex == line.pageIndex &&
                !isScriptSizeLine(previous, bodySize) && line.text.length <= FRAGMENT_MAX_LENGTH)
        ) {
            return false
        }
        for (character in line.text) {
            if (character !in MARKER_CHARACTERS) return false
        }
        // The marker must start within one of its own font sizes of the preceding line's right
        // edge.
        if (kotlin.math.abs(line.left - previous.right) > line.fontSize) return false

        val length = previous.text.length
        if (previous.text.isEmpty() || proseWordCount(previous.text) == 0) return false
        // The preceding line must not already end in a script run.
        if (previous.scriptRuns.any { it.kind != Kind.FRAGMENT && it.textOffset + it.utf16Length >= length }) return false

        // Steps back over combining marks and surrogate halves so the test sees the base character
        // of the last character.
        val start = characterStart(previous.text, length - 1)
        val scalar = previous.text.codePointAt(start)
        if (!isLetter(scalar)) {
            val type = Character.getType(scalar)
            if (type != Character.END_PUNCTUATION.toInt() && type != Character.FINAL_QUOTE_PUNCTUATION.toInt() &&
                !isCharacter(previous.text, start, CLOSING_MARKS)
            ) {
                return false
            }
        }

        val baseline = line.baseline
        val previousBaseline = previous.baseline
        if (baseline != null && previousBaseline != null) {
            // Baselines grow upward here: with preceding font size 10, the marker must sit 1.2 to
            // 5 above the preceding baseline.
            val shift = baseline.toDouble() - previousBaseline
            return shift >= previous.fontSize * SUPERSCRIPT_RISE && shift <= previous.fontSize * MARKER_MAX_RISE
        }
        // Without baselines, the marker's center must be higher and its lower edge below the
        // preceding line's upper edge.
        return line.centerY > previous.centerY &&
            minOf(line.top, line.bottom) < maxOf(previous.top, previous.bottom)
    }

    /** Drops fragment runs from lines that don't continue the preceding line's row. */
    internal fun keepingFragmentsMidRow(lines: List<DocumentStructureEstimator.Line>): List<DocumentStructureEstimator.Line> {
        lines.forEachIndexed { index, line ->
            if (line.scriptRuns.any { it.kind == Kind.FRAGMENT }) {
                val previous = lines.getOrNull(index - 1)?.takeIf { it.pageIndex == line.pageIndex }
                if (previous == null || !opensMidRow(previous, line)) {
                    // Mutates the line's runs in place; the same list is returned.
                    line.scriptRuns = line.scriptRuns.filter { it.kind != Kind.FRAGMENT }
                }
            }
        }
        return lines
    }

    /** Whether [line] continues [previous] on the same row: it starts after it and their centers
     *  lie within each other's vertical extent. */
    internal fun opensMidRow(previous: DocumentStructureEstimator.Line, line: DocumentStructureEstimator.Line): Boolean =
        previous.right <= line.left + line.fontSize &&
            previous.centerY <= maxOf(line.top, line.bottom) &&
            previous.centerY >= minOf(line.top, line.bottom) &&
            line.centerY <= maxOf(previous.top, previous.bottom) &&
            line.centerY >= minOf(previous.top, previous.bottom)

    /**
     * A line counts as script-sized only if it carries no prose words.
     */
    private fun isScriptSizeLine(line: DocumentStructureEstimator.Line, bodySize: Float): Boolean =
        bodySize > 0f && line.fontSize > 0f && line.fontSize <= bodySize * SCRIPT_SIZE_RATIO &&
            proseWordCount(line.text) == 0

    /**
     * Counts prose words: right-to-left words of three or more letters, ASCII words of four or more
     * letters that aren't mixed case, and one word per two CJK letters.
     */
    internal fun proseWordCount(text: String): Int {
        var words = 0
        // A leading separator yields an empty first token, skipped below.
        for (token in WHITESPACE.split(text)) {
            if (token.isEmpty()) continue
            val scalars = token.codePoints().toArray()
            if (scalars.size >= 3 && scalars.all { DocumentStructureEstimator.isRTL(it) && Character.isAlphabetic(it) }) {
                words++
                continue
            }
            for (part in token.split('-')) {
                if (part.isEmpty()) continue
                val partScalars = part.codePoints().toArray()
                // Trim non-letters from both ends.
                var first = 0
                var last = partScalars.size
                while (first < last && !isLetter(partScalars[first])) first++
                while (last > first && !isLetter(partScalars[last - 1])) last--
                val core = partScalars.copyOfRange(first, last)
                // Parts split on hyphens count separately: "well-known" counts as 0 + 1,
                // "state-of-the-art" as 1.
                if (core.size < 4) continue
                if (!core.all { isLetter(it) && it < 128 }) continue
                // Skips mixed case such as "iPhone"; all-capital "ABCD" and "Hello" still count.
                if (core.drop(1).any { Character.isUpperCase(it) } && core.any { Character.isLowerCase(it) }) continue
                words++
            }
        }
        var cjkLetters = 0
        text.codePoints().forEach { if (DocumentStructureEstimator.isCJK(it) && Character.isAlphabetic(it)) cjkLetters++ }
        // Two CJK letters make one word, rounding down: 5 letters give 2.
        return words + cjkLetters / 2
    }

    private fun isSpaceUnit(character: Char): Boolean {
        val code = character.code
        // Covers tab through carriage return and NEL alongside the Unicode separator categories.
        return (code in 9..13) || code == 0x85 || when (Character.getType(character)) {
            Character.SPACE_SEPARATOR.toInt(), Character.LINE_SEPARATOR.toInt(), Character.PARAGRAPH_SEPARATOR.toInt() -> true
            else -> false
        }
    }

    private fun isLetter(scalar: Int): Boolean = Character.isAlphabetic(scalar)

    private fun isNumber(scalar: Int): Boolean = when (Character.getType(scalar)) {
        Character.DECIMAL_DIGIT_NUMBER.toInt(),
        Character.LETTER_NUMBER.toInt(),
        Character.OTHER_NUMBER.toInt(),
        -> true
        else -> false
    }

    /** Combining marks, ZWJ, CGJ and variation selectors extend the preceding character. */
    private fun extends(scalar: Int): Boolean {
        val type = Character.getType(scalar)
        return type == Character.NON_SPACING_MARK.toInt() ||
            type == Character.COMBINING_SPACING_MARK.toInt() ||
            type == Character.ENCLOSING_MARK.toInt() ||
            scalar == 0x200D ||
            scalar == 0x034F ||
            scalar in 0xFE00..0xFE0F
    }

    /** `start` moved back to the start of the character containing it. */
    private fun characterStart(text: String, start: Int): Int {
        var index = start
        // Step back from the low half of a surrogate pair to its high half.
        if (index > 0 && Character.isLowSurrogate(text[index]) && Character.isHighSurrogate(text[index - 1])) index--
        while (index > 0 && extends(text.codePointAt(index))) {
            index -= 1
            if (index > 0 && Character.isLowSurrogate(text[index]) && Character.isHighSurrogate(text[index - 1])) index -= 1
        }
        return index
    }

    private fun firstScalarOfCharacter(text: String, start: Int): Int = text.codePointAt(characterStart(text, start))

    /** Is the character containing `index` one of `value`'s characters, without extending marks? */
    private fun isCharacter(text: String, index: Int, value: String): Boolean {
        val start = characterStart(text, index)
        // A listed character followed by a combining mark or selector does not match.
        return text[start] in value && (start + 1 >= text.length || !extends(text.codePointAt(start + 1)))
    }

    // MARK: - Separator glue for plain-text extraction

    /** A generated separator is glued when its gap is at most [SEPARATOR_GLUE_MAX_GAP] of the base size. */
    fun gluesSeparator(generatedOnly: Boolean, gap: Double, baseSize: Double): Boolean {
        // Separators that aren't generated never glue, nor does any separator when the base size
        // is not positive.
        if (!generatedOnly || baseSize <= 0.0) return false
        return gap <= baseSize * SEPARATOR_GLUE_MAX_GAP
    }

    /** Per-unit sizes and rises of one line, with its separators. */
    class LineScripts(
        val sizes: DoubleArray,
        val rises: DoubleArray,
        val dominantSize: Double,
        val separators: List<Separator>,
    ) {
        /** Offsets of the separators that are glued to their neighbours. */
        fun glued(units: LineUnits?): Set<Int> =
            separators.filter { separator ->
                // Prefer the stream-measured gap; fall back to the PDFium gap.
                gluesSeparator(separator.generatedOnly, separator.streamGap(units) ?: separator.pdfiumGap, separator.baseSize)
            }.mapTo(HashSet()) { it.offset }

        fun runs(text: String, units: LineUnits?): List<Run> {
            val glued = glued(units)
            if (glued.isEmpty()) return InlineScriptRules.runs(text, sizes, rises, dominantSize)

            // keepMap lists the original index of every unit that is not a glued separator, so
            // filtered index i maps back to keepMap[i]. For "x 2" with the space glued, keepMap is
            // [0, 2] and the analyzed text is "x2", so the "2" sits directly after body text.
            val keepMap = text.indices.filterNot { it in glued }.toIntArray()
            val filtered = String(CharArray(keepMap.size) { text[keepMap[it]] })
            val filteredSizes = DoubleArray(keepMap.size) { sizes[keepMap[it]] }
            val filteredRises = DoubleArray(keepMap.size) { rises[keepMap[it]] }
            return InlineScriptRules.runs(filtered, filteredSizes, filteredRises, dominantSize).map { run ->
                // Map the run back onto the unfiltered text.
                val start = keepMap[run.textOffset]
                // The end is taken from the run's last kept unit, so a glued separator inside a
                // run lands inside the mapped span and lengthens it.
                val end = keepMap[run.textOffset + run.utf16Length - 1] + 1
                Run(
                    textOffset = start,
                    utf16Length = end - start,
                    kind = run.kind,
                    attached = run.attached,
                    gluedBefore = run.attached && (start - 1) in glued,
                    gluedAfter = run.attached && end in glued,
                    exceedsScriptSize = run.exceedsScriptSize,
                )
            }
        }

        fun shifted(by: Int): LineScripts {
            // Prepends `by` zero entries so offsets line up with text that gained `by` leading
            // units. A zero size fails the `size > 0.0` test, so the padding always classifies as
            // BODY.
            val sizes = DoubleArray(by) + sizes
            val rises = DoubleArray(by) + rises
            return LineScripts(sizes, rises, dominantSize, separators.map { it.copy(offset = it.offset + by) })
        }

        /**
         * Arrays compare by identity, so contents are compared explicitly; hashCode below hashes
         * the same contents to stay consistent.
         */
        override fun equals(other: Any?): Boolean = other is LineScripts &&
            sizes.contentEquals(other.sizes) && rises.contentEquals(other.rises) &&
            dominantSize == other.dominantSize && separators == other.separators

        override fun hashCode(): Int {
            var hash = sizes.contentHashCode()
            hash = 31 * hash + rises.contentHashCode()
            hash = 31 * hash + dominantSize.hashCode()
            return 31 * hash + separators.hashCode()
        }

        override fun toString(): String = "LineScripts(${sizes.size} units, separators $separators)"

        data class Separator(
            val offset: Int,
            val generatedOnly: Boolean,
            val baseSize: Double,
            /** Gap used when [streamGap] can't measure one. */
            val pdfiumGap: Double,
            /** Subtracted from the measured origin distance in [streamGap]; NaN when unknown. */
            val inkPastOrigin: Double = Double.NaN,
        ) {
            /**
             * The origin distance between the units beside this separator minus [inkPastOrigin], or
             * `null` when it can't be measured.
             */
            fun streamGap(units: LineUnits?): Double? =
                if (units != null && !inkPastOrigin.isNaN()) {
                    // Measures between the units on either side of the separator.
                    units.originDistance(offset - 1, offset + 1)?.let { it - inkPastOrigin }
                } else {
                    null
                }
        }
    }

    data class Run(
        /** UTF-16 offset into the analyzed line text. */
        val textOffset: Int,
        val utf16Length: Int,
        val kind: Kind,
        /** Only attached runs are emitted as block runs. */
        val attached: Boolean,
        /** Set when a glued separator borders the run on that side. */
        val gluedBefore: Boolean = false,
        val gluedAfter: Boolean = false,
        /** Some unit of the run is larger than [SCRIPT_SIZE_RATIO] of the dominant size. */
        val exceedsScriptSize: Boolean = false,
    )

    /** A script run with its offset into the joined block text. */
    data class BlockRun(
        val blockTextOffset: Int,
        val utf16Length: Int,
        val kind: Kind,
        val gluedBefore: Boolean = false,
        val gluedAfter: Boolean = false,
    )

    enum class Kind(val wire: String) {
        SUPERSCRIPT("sup"),
        SUBSCRIPT("sub"),
        FRAGMENT("fragment"),
    }

    private enum class Level {
        BODY,

        /** Small and neither raised nor lowered: a resized glyph, not a script. */
        SMALL,
        SUPERSCRIPT,
        SUBSCRIPT,
        SPACE,
    }
}
