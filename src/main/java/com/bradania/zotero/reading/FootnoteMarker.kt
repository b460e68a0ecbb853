/*
 * Recognises footnote reference marks in block text: opening finds the mark that starts a
 * footnote's own text, labels turns a mark into the citation keys it names, and isMarker decides
 * whether a superscript run inside prose reads as a citation rather than an exponent or an ordinal
 * ending. All state is constant sets. leadingMarker and labels share the sign set and the
 * canonical mapping, so star variants give the same key at the footnote and at the citing run.
 */
package com.bradania.zotero.reading

object FootnoteMarker {
    /**
     * A mark or key with more digits than this is treated as a plain number, not a reference;
     * leadingMarker and labels both use it.
     */
    private const val MAX_DIGITS = 3
    /**
     * An exclusive bound on how far a dashed range may rise: 3–102 spans 99 and expands, but 3–103
     * spans 100 and gives the two keys 3 and 103.
     */
    private const val MAX_RANGE = 100
    /**
     * Non-numeric reference marks; in labels each glyph is a key of its own.
     */
    private val SIGNS = "*\u2217\u22C6\u2605\u2020\u2021\u00A7\u00B6#\u2016".toSet()
    private val URL_OPENINGS = listOf("http://", "https://", "www.")
    /**
     * Characters allowed in a numeric citation mark: digits, separators, dashes, brackets,
     * parentheses and the plain space.
     */
    private val MARKER_DIGITS = "0123456789,;\u2013-\u2212[]() ".toSet()
    /**
     * A raised run right after one of these counts as a marker whatever word comes before.
     */
    private val CLAUSE_ENDS = ".,;:!?\u201D\u2019\"".toSet()
    // english ordinal endings
    private val ORDINAL_SUFFIXES = setOf("st", "nd", "rd", "th")
    // functions and units that take a superscript power; a run right after one
    // of them is an exponent, not a footnote marker
    private val POWER_TAKING_WORDS = setOf(
        "sin", "cos", "tan", "cot", "sec", "csc",
        "sinh", "cosh", "tanh", "coth",
        "log", "exp", "max", "min", "det", "dim", "mod", "lim", "sup", "inf",
        "arg", "erf", "sgn", "mol", "rad", "deg", "bar",
    )

    /** the reference mark opening a footnote's own text, else null. the mark
     *  must be followed by text that carries at least one letter. */
    fun opening(text: String): String? {
        // leading whitespace before the mark is forgiven
        val trimmed = text.trimStart()
        // Digits followed by a lowercase letter, as in "2nd edition", give null here, so such text
        // never opens a footnote.
        val (marker, afterOffset) = leadingMarker(trimmed) ?: return null
        // the text after the mark must carry prose
        if (!trimmed.substring(afterOffset).any { it.isLetter() }) return null
        return marker
    }

    /** the mark at the start of the text: a run of sign glyphs (canonicalised),
     *  else up to three digits, returned with the offset just past it. digits
     *  count only when followed by the end, whitespace, a period and whitespace,
     *  a capital, a URL opening or opening punctuation or quote. */
    private fun leadingMarker(text: String): Pair<String, Int>? {
        // Empty text has no mark.
        val first = text.firstOrNull() ?: return null
        if (first in SIGNS) {
            // A sign run needs no check on what follows it; "∗∗ Note" gives "**".
            val marker = buildString {
                for (glyph in text) {
                    if (glyph !in SIGNS) break
                    append(canonical(glyph))
                }
            }
            // The length of the canonical run is also the input offset past it, because canonical
            // maps each char to exactly one char.
            return marker to marker.length
        }
        val digits = text.takeWhile { it in '0'..'9' }
        // "1234 Text" gives null: four digits exceed MAX_DIGITS, so a long number such as a year
        // never opens a footnote.
        if (digits.isEmpty() || digits.length > MAX_DIGITS) return null
        val digitEnd = digits.length
        val after = text.substring(digits.length)
        val next = after.firstOrNull() ?: return digits to digitEnd
        if (next.isWhitespace()) return digits to digitEnd
        // "12. Text" is accepted, but "3.5" is not, because the period must be followed by
        // whitespace.
        if (next == '.' && after.getOrNull(1)?.isWhitespace() == true) return digits to digitEnd
        if (next.isUpperCase() || URL_OPENINGS.any { after.startsWith(it) }) {
            return digits to digitEnd
        }
        // codePointAt reads a full code point, so an opening bracket or quote outside the BMP
        // still gets its category. Anything else, such as ")" or a lowercase letter, rejects the
        // digits.
        return when (Character.getType(after.codePointAt(0))) {
            Character.START_PUNCTUATION.toInt(), Character.INITIAL_QUOTE_PUNCTUATION.toInt() -> digits to digitEnd
            else -> null
        }
    }

    /** the citation keys a footnote marker names: commas, semicolons and
     *  whitespace separate keys; an en-dash, hyphen-minus or em-dash between two
     *  numbers spans the range; each sign glyph is a key of its own. any other
     *  character makes the marker name no keys at all. */
    fun labels(marker: String): List<String> {
        val out = mutableListOf<String>()
        // Digits gathered since the last separator; flushDigits replaces the builder with a new
        // one.
        var digits = StringBuilder()
        // Set by a dash to the number before it. An empty flush leaves it in place, so "1– 3"
        // still expands to 1, 2, 3.
        var rangeStart: String? = null
        fun flushDigits() {
            val current = digits.toString()
            digits = StringBuilder()
            // empty is a separator after a range's dash; past three digits is no
            // citation key at all
            if (current.isEmpty() || current.length > MAX_DIGITS) return
            val start = rangeStart?.toIntOrNull()
            val end = current.toIntOrNull()
            // a dash is a range only between two numbers that rise by less than
            // a hundred; otherwise the number stands as a single key
            if (start != null && end != null && start < end && end - start < MAX_RANGE) {
                // The start was already emitted when the dash flushed it, so expansion begins one
                // past it: "2–5" gives 2, 3, 4, 5.
                for (number in (start + 1)..end) out += number.toString()
            } else {
                // A falling or too-wide range keeps both ends as separate keys: "5–2" gives 5 and
                // 2.
                out += current
            }
            rangeStart = null
        }
        for (char in marker) {
            when {
                char in '0'..'9' -> digits.append(char)
                // A sign ends any pending number and adds its canonical form, so "1∗" gives 1 and
                // *.
                char in SIGNS -> {
                    flushDigits()
                    out += canonical(char).toString()
                }
                char == '\u2013' || char == '-' || char == '\u2014' -> {
                    // The digits are read before flushDigits clears them. A dash with no digits
                    // before it, as the second dash in "1--3", sets rangeStart to null, so 3
                    // stands alone.
                    val start = digits.toString()
                    flushDigits()
                    rangeStart = start.takeIf { it.isNotEmpty() }
                }
                char == ',' || char == ';' || char.isWhitespace() -> flushDigits()
                else -> return emptyList()
            }
        }
        // This flushes the trailing number. An empty marker gives an empty list.
        flushDigits()
        return out
    }

    /** whether a non-empty superscript run starts exactly where the text's
     *  leading whitespace ends. */
    fun opensWithARaisedMark(text: String, scripts: List<InlineScriptRules.BlockRun>): Boolean {
        // Counts the leading whitespace in string indices, the unit that markerText's substring
        // shows the run offsets use.
        val start = text.takeWhile(Char::isWhitespace).length
        return scripts.any { run ->
            run.kind == InlineScriptRules.Kind.SUPERSCRIPT && run.utf16Length > 0 && run.blockTextOffset == start
        }
    }

    /** whether a superscript run is treated as a footnote marker, judged from
     *  its text and the characters around it. */
    fun isMarker(run: InlineScriptRules.BlockRun, text: String): Boolean {
        if (run.kind != InlineScriptRules.Kind.SUPERSCRIPT) return false
        // A run outside the text's bounds is rejected. Trimming drops spaces, tabs and space
        // separators but keeps newlines.
        val mark = markerText(run, text)
            ?.trim { it == ' ' || it == '\t' || Character.getType(it) == Character.SPACE_SEPARATOR.toInt() }
            ?: return false
        // A run made only of such spaces still counts as a marker.
        if (mark.isEmpty()) return true

        // the nearest non-whitespace character before the run
        var start = run.blockTextOffset
        // start ends just past the last non-whitespace character before the run; start equal to
        // blockTextOffset means the run is glued to that character.
        while (charAtOrNull(text, start - 1).let { it != null && it.isWhitespace() }) start--
        val previous = charAtOrNull(text, start - 1)

        // an ordinal ending glued to a number or to a lone letter
        val latex = mark.lowercase()
        if (latex in ORDINAL_SUFFIXES && start == run.blockTextOffset && previous != null) {
            // The category check also accepts non-ASCII decimal digits, so a raised "th" after any
            // digit counts.
            if (previous in '0'..'9' || Character.getType(previous) == Character.DECIMAL_DIGIT_NUMBER.toInt()) {
                return true
            }
            val beforePrevious = charAtOrNull(text, start - 2)
            // At the start of the text, a letter counts as lone: a glued "th" after a single "n"
            // passes.
            val loneLetter = if (beforePrevious != null) !beforePrevious.isSwiftLetter() else true
            if (previous.isSwiftLetter() && loneLetter) return true
        }
        // a "+" glued to a capital and followed by a digit counts when the short
        // word it sits on follows a bracket, space, comma or semicolon
        if (mark == "+" && start == run.blockTextOffset && previous != null && previous.isUpperCase()) {
            val afterRun = charAtOrNull(text, run.blockTextOffset + run.utf16Length)
            if (afterRun != null && afterRun.isDigit()) {
                // This walks back over at most eight letters of the word that ends at the capital.
                // A longer word leaves a letter before the cursor, so the check below fails.
                var cursor = start
                while (charAtOrNull(text, cursor - 1).let { it != null && it.isSwiftLetter() } &&
                    start - cursor < 8
                ) {
                    cursor--
                }
                // The start of the text yields null here, so it does not qualify.
                val halvedTag = charAtOrNull(text, cursor - 1).let { it == '[' || it == ' ' || it == ',' || it == ';' }
                if (halvedTag) return true
            }
        }

        val pieces = mark.split(',').map { it.trim(' ', '\t') }
        // "a,b" and "a,∗" are word-like; "∗" alone is not, because at least one single lowercase
        // letter is needed.
        val wordLike = pieces.any { piece ->
            piece.length == 1 && piece[0].isLowerCase()
        } && pieces.all { piece ->
            piece.length == 1 && (piece[0].isLowerCase() || piece[0] in SIGNS)
        }
        // a mark holding a sign glyph may mix in only citation characters; any
        // other mark must be citation characters with at least one digit
        if (!wordLike) {
            // "∗,1" passes, but "∗a" fails; this decides the result here and skips the context
            // checks.
            if (mark.any { it in SIGNS }) return mark.all { it in SIGNS || it in MARKER_DIGITS }
            if (!mark.all { it in MARKER_DIGITS }) return false
            // "[]" fails for lacking a digit.
            if (mark.none { it in '0'..'9' }) return false
        }
        // A leading hyphen-minus, en-dash or minus sign rejects the mark, so a raised "-1" is never a marker.
        if (mark[0] == '-' || mark[0] == '\u2013' || mark[0] == '\u2212') return false
        // Only whitespace comes before the run, so nothing argues against it.
        if (previous == null) return true
        if (previous in CLAUSE_ENDS || previous in SIGNS) return true
        // step over a closing bracket right before the run
        val bracketed = previous == ')' || previous == ']'
        // citeAfter is the index just past the word or number that the mark follows, with one
        // closing bracket skipped.
        val citeAfter = if (bracketed) start - 1 else start
        val before = charAtOrNull(text, citeAfter - 1)
        if (before != null && before.isSwiftLetter()) {
            // a word of three letters or more counts unless it takes a power;
            // a two-letter word counts only when title-cased
            var base = citeAfter
            while (charAtOrNull(text, base - 1).let { it != null && it.isSwiftLetter() }) base--
            val wordLength = citeAfter - base
            // "sin" with a raised "2" is an exponent; "theory" with a raised "2" is a marker.
            if (wordLength >= 3) return text.substring(base, citeAfter).lowercase() !in POWER_TAKING_WORDS
            // "Li" with a raised "3" counts and "km" does not. A one-letter word and a bracketed
            // two-letter word never count.
            if (!bracketed && !wordLike && wordLength == 2 &&
                charAtOrNull(text, base).let { it != null && it.isUpperCase() } &&
                charAtOrNull(text, base + 1).let { it != null && it.isLowerCase() }
            ) return true
            return false
        }
        // "(2019)" with a raised "4" counts as a citation after a year. "(19)" and other bracketed
        // numbers do not.
        if (bracketed && before != null && before in '0'..'9') {
            var digitStart = citeAfter
            while (charAtOrNull(text, digitStart - 1).let { it != null && it in '0'..'9' }) digitStart--
            return citeAfter - digitStart == 4       // a year
        }
        // This covers, for example, a raised digit glued to a digit, as in "10" with a raised "2".
        return false
    }

    fun markerText(
        run: InlineScriptRules.BlockRun,
        text: String,
    ): String? {
        val end = run.blockTextOffset + run.utf16Length
        // Null when the offset is negative, the length is not positive or the run reaches past the
        // text.
        if (run.blockTextOffset < 0 || run.utf16Length <= 0 || end > text.length) return null
        return text.substring(run.blockTextOffset, end)
    }

    // the character at the index, or null outside the text
    private fun charAtOrNull(text: String, index: Int): Char? = text.getOrNull(index)

    private fun Char.isSwiftLetter(): Boolean = isSwiftLetter(code)

    // star-like signs all read as the plain asterisk so one footnote keeps one label
    private fun canonical(sign: Char): Char = when (sign) {
        '\u2217', '\u22C6', '\u2605' -> '*' // ∗ ⋆ ★ → *
        else -> sign
    }
}
