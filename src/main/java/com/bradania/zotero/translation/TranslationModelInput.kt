package com.bradania.zotero.translation

import java.text.Normalizer

/**
 * Text preparation for the translation model — normalization and placeholder
 * masking. It owns no state; surfaces that never touch the model keep using
 * the plain normalization entry point.
 */
object TranslationModelInput {
    /**
     * Normalizes model input:
     *
     * **Letterlike signs.** The Ohm, Kelvin and Angstrom signs become the
     * letters they are compatibility forms of (Ω, K, Å).
     *
     * **Negated symbols.** A combining long solidus overlay (U+0338) folds
     * into the precomposed negated form of the neighbouring math symbol.
     *
     * **Vector arrows.** A combining right arrow above (U+20D7) written in
     * front of a lone letter moves behind it, so it combines with that letter.
     *
     * Text without any of these characters comes back unchanged.
     */
    fun normalized(text: String): String {
        // When no code point needs normalizing, the same string instance comes back without
        // copying.
        if (text.codePoints().noneMatch { needsNormalizing(it) }) return text
        val input = text.codePoints().toArray()
        val result = ArrayList<Int>(input.size)
        var index = 0
        while (index < input.size) {
            val character = input[index]
            when (character) {
                0x2126 -> result.add(0x03A9)
                0x212A -> result.add('K'.code)
                0x212B -> result.add(0x00C5)
                // A solidus overlay with no negatable math symbol on either side is kept as it is.
                0x0338 -> {
                    // Combining long solidus overlay: negate the surrounding
                    // math symbol — the following one first, the preceding
                    // one as a fallback.
                    val forward = input.getOrNull(index + 1)?.let(::negated)
                    // This reads the already-normalized output, so the preceding symbol is the one
                    // last emitted. For example "=" followed by U+0338 becomes "≠" here.
                    val backward = result.lastOrNull()?.let(::negated)
                    when {
                        forward != null -> {
                            result.add(forward)
                            // Consumes the following symbol. With the index++ at the end of the
                            // loop, the loop moves past both the overlay and the symbol.
                            index++
                        }
                        backward != null -> result[result.size - 1] = backward
                        else -> result.add(character)
                    }
                }
                // U+20D7 COMBINING RIGHT ARROW ABOVE placed before its letter
                // instead of after it.
                0x20D7 -> {
                    var next = index + 1
                    // One space between the arrow and its letter is skipped. On a successful move
                    // the space is dropped from the output.
                    if (input.getOrNull(next) == 0x20) next = index + 2 // optional space
                    val mark = input.getOrNull(next)
                    val afterMark = input.getOrNull(next + 1)
                    val prev = result.lastOrNull()
                    // An arrow that directly follows a letter, digit or mark already sits after
                    // its base, so it is left in place.
                    val wordBefore = prev != null && (prev.isLetterOrDigit() || prev.isMark())
                    // Only a lone letter counts. An arrow before "v" gives "v" then the arrow, but
                    // an arrow before "vx" or "v2" stays put.
                    val letterFollows = mark != null && mark.isLetter() &&
                        (afterMark == null || !afterMark.isLetterOrDigit() && !afterMark.isMark())
                    if (!wordBefore && letterFollows) {
                        // Put the letter first so the arrow combines with it.
                        result.add(mark!!)
                        result.add(character)
                        index = next
                    } else {
                        result.add(character)
                    }
                }
                else -> result.add(character)
            }
            index++
        }
        // The output is built from code points, so supplementary characters survive intact.
        return String(result.toIntArray(), 0, result.size)
    }

    /** The math symbol plus U+0338, when the pair recomposes into a single negated scalar (= gives ≠). */
    private fun negated(scalar: Int): Int? {
        if (Character.getType(scalar) != Character.MATH_SYMBOL.toInt()) return null
        // Recomposition to a single code point means a precomposed negated form exists, for
        // example "<" gives "≮". Any other result means there is none.
        val combined = Normalizer.normalize(String(Character.toChars(scalar)) + "\u0338", Normalizer.Form.NFC)
        return if (combined.codePointCount(0, combined.length) == 1) combined.codePointAt(0) else null
    }

    /** Unicode L* general categories — what \p{L} matches, without a regex per character. */
    private fun Int.isLetter() = Character.getType(this) in Character.UPPERCASE_LETTER..Character.OTHER_LETTER
    private fun Int.isLetterOrDigit(): Boolean = isLetter() || Character.getType(this) == Character.DECIMAL_DIGIT_NUMBER.toInt()
    private fun Int.isMark(): Boolean = Character.getType(this) in Character.NON_SPACING_MARK..Character.COMBINING_SPACING_MARK

    /**
     * The model's input: the normalized, masked text, the masked spans in
     * placeholder order (formulas first, then verbatim spans), and the count
     * of formulas among them.
     */
    data class Prepared(val text: String, val masks: List<String>, val formulaCount: Int) {
        /** Whether any placeholder was handed to the model. */
        val isMasked: Boolean get() = masks.isNotEmpty()

        /**
         * The formula placeholders' offsets after restoration, or null when
         * there are no formulas or not every placeholder came back.
         */
        fun formulaOffsets(restored: TranslationInlineMath.Restored): List<Int>? {
            val offsets = restored.offsets ?: return null
            // A size mismatch means some placeholder did not come back. Formulas come first in
            // masks, so the first formulaCount offsets are theirs.
            if (formulaCount <= 0 || offsets.size != masks.size) return null
            return offsets.take(formulaCount)
        }
    }

    /** Cap on placeholders in one text, formulas included. */
    private const val MAX_VERBATIM_MASKS = 20

    /**
     * The text the model translates (see [Prepared]): after normalization,
     * verbatim spans — special-token literals and dotted names from
     * [isDottedName] — each get a placeholder numbered after the formulas'.
     */
    fun prepare(maskedText: String, formulas: List<String> = emptyList()): Prepared {
        val normalized = normalized(maskedText)
        // Verbatim numbering continues after the formulas, so it is only safe
        // when the text holds exactly one marker per formula.
        val markers = MARKER.findAll(normalized).count()
        // Formulas and verbatim spans share the cap of 20. With 18 formulas, at most 2 verbatim
        // spans are masked.
        val room = MAX_VERBATIM_MASKS - formulas.size
        // If a formula marker is missing or extra, verbatim masking is skipped, and the formulas
        // are returned as the only masks.
        if (markers != formulas.size || room <= 0) return Prepared(normalized, formulas, formulas.size)
        // take keeps the earliest spans by start position, and spans past the cap stay in the
        // text.
        val verbatims = verbatimRanges(normalized).take(room).ifEmpty { return Prepared(normalized, formulas, formulas.size) }
        val text = buildString {
            var position = 0
            verbatims.forEachIndexed { offset, range ->
                append(normalized, position, range.first)
                // Markers are 1-based and follow the formulas. With 3 formulas, the first verbatim
                // span gets marker 4.
                append(TranslationInlineMath.marker(formulas.size + offset + 1))
                position = range.last + 1
            }
            append(normalized, position, normalized.length)
        }
        return Prepared(
            text,
            formulas + verbatims.map { normalized.substring(it.first, it.last + 1) },
            formulaCount = formulas.size,
        )
    }

    /** Plain (unmasked) model-input text: just the normalization prepare() applies. */
    fun plain(text: String): String = normalized(text)

    /**
     * Non-translatable spans — special-token literals and dotted names —
     * sorted by start; a span overlapping an earlier kept one is dropped.
     */
    fun verbatimRanges(text: String): List<IntRange> {
        val ranges = mutableListOf<IntRange>()
        SPECIAL_TOKEN_LITERAL.findAll(text).forEach { ranges.add(it.range) }
        dottedNameCandidates(text).forEach { range ->
            val candidate = text.substring(range.first, range.last + 1)
            if (isDottedName(candidate, text)) ranges.add(range)
        }
        // The overlap check below depends on this start order. sortBy is stable, so at an equal
        // start a special-token span comes before a dotted name.
        if (ranges.size > 1) ranges.sortBy { it.first }
        return ranges.fold(mutableListOf<IntRange>()) { kept, range ->
            // Skip spans overlapping the last kept one.
            val last = kept.lastOrNull()
            // Kept spans are sorted and disjoint, so the last kept span has the greatest end.
            // Checking it alone is enough.
            if (last != null && range.first <= last.last) return@fold kept
            kept.apply { add(range) }
        }
    }

    // Chat-template markers (<|…|>, 1..40 characters without whitespace or
    // bracket runes) and tool-call, tool-response and think tags.
    const val SPECIAL_TOKEN_LITERAL_PATTERN =
        "<\\|[^\\t\\n\\f\\r\\p{Z}|<>]{1,40}\\|>|</?(?:tool_call|tool_response|think)>"
    private val SPECIAL_TOKEN_LITERAL = Regex(SPECIAL_TOKEN_LITERAL_PATTERN)
    /**
     * Matches markers with one or two decimal digits, of any script, between ⟦ and ⟧.
     */
    private val MARKER = Regex("⟦\\p{Nd}{1,2}⟧")
    // Heads whose period marks an abbreviation, not a member access.
    private val ABBREVIATIONS = setOf(
        "e", "i", "eg", "ie", "al", "fig", "figs", "eq", "eqs", "vs", "cf", "etc",
        "approx", "resp", "no", "nos", "vol", "sec", "secs", "sect", "ref", "refs",
        "tab", "ch", "pp", "ed", "eds", "incl", "viz", "ca", "wrt",
    )
    // Tails that make a dotted name a file name or a domain.
    private val FILE_ENDINGS = setOf(
        "py", "h5", "hdf5", "dat", "csv", "tsv", "json", "txt", "md", "xml", "yaml", "yml",
        "toml", "ini", "cfg", "html", "htm", "pdf", "tex", "bib", "png", "jpg", "jpeg", "svg",
        "gif", "zip", "gz", "tar", "whl", "git", "c", "h", "cpp", "hpp", "js", "ts", "go",
        "rs", "java", "kt", "swift", "rb", "php", "sh", "sql", "ipynb", "stl", "obj", "npy",
        "npz", "pt", "ckpt", "onnx", "exe", "dll", "so", "com", "org", "net", "edu", "gov", "io",
    )

    // Runs of two or more dot-joined ASCII names with a boundary on both sides.
    private fun dottedNameCandidates(text: String): List<IntRange> {
        val candidates = mutableListOf<IntRange>()
        var position = 0
        while (position < text.length) {
            // Also skips positions inside a name. The character before them is a word character,
            // so each name is tried only from its first character.
            if (!text[position].isNameStart() || !precededByBoundary(text, position)) {
                ++position
                continue
            }
            var end = position.nameEnd(text); var parts = 1
            // A trailing period not followed by a name start is left out, so sentence punctuation
            // ends the candidate.
            while (end + 1 < text.length && text[end] == '.' && text[end + 1].isNameStart()) {
                end = (end + 1).nameEnd(text); parts++
            }
            // A trailing call marker extends the candidate when a boundary
            // follows it.
            val hasCall = parts >= 2 && end + 1 < text.length && text[end] == '('
                && text[end + 1] == ')' && followedByBoundary(text, end + 2)
            // For example, in "np.array() x" the candidate covers the first 10 characters.
            // "np.array(x)" ends at "array" and then fails the boundary check, because "(" must
            // not be followed by a word character.
            if (parts >= 2 && (hasCall || followedByBoundary(text, end))) {
                val finalEnd = if (hasCall) end + 2 else end
                candidates.add(position until finalEnd)
                position = finalEnd
            } else {
                ++position
            }
        }
        return candidates
    }

    // Leading character of a name part: [A-Za-z_].
    private fun Char.isNameStart() = this in 'A'..'Z' || this in 'a'..'z' || this == '_'
    // Later characters of a name part: [A-Za-z0-9_].
    private fun Char.isNamePart() = isNameStart() || this in '0'..'9'
    /**
     * Returns the exclusive end of the name part that starts at this index. The start character is
     * taken as already checked.
     */
    private fun Int.nameEnd(text: String): Int {
        var end = this + 1
        while (end < text.length && text[end].isNamePart()) ++end
        return end
    }

    // Not directly after ':', '@', '⟦', '-', '.', '/' or a word character.
    private fun precededByBoundary(text: String, position: Int) =
        position == 0 || text.codePointBefore(position).let { previous ->
            previous != ':'.code && previous != '@'.code && previous != 0x27E6 &&
            previous != '-'.code && previous != '.'.code && previous != '/'.code &&
            !TranslationText.isIcuWordCharacter(previous)
        }
    // Not directly before '-', '/', '@', '⟧' or a word character.
    private fun followedByBoundary(text: String, end: Int) =
        end >= text.length || text.codePointAt(end).let { next ->
            next != '-'.code && next != '/'.code && next != '@'.code && next != 0x27E7 &&
                !TranslationText.isIcuWordCharacter(next)
        }

    /**
     * Whether a dotted candidate reads as a code or file name rather than
     * initials, an abbreviation or sentence punctuation.
     */
    fun isDottedName(candidate: String, text: String): Boolean {
        // A trailing () call marker relaxes several of the checks below.
        val isCall = candidate.endsWith("()")
        val compact = candidate.removeSuffix("()")
        val parts = compact.split('.').filter(String::isNotEmpty)
        // At least two parts, a head of two or more characters, and no
        // single capital part (initials).
        if (parts.size < 2 || parts.first().length < 2 || parts.any { it.length == 1 && it[0].isUpperCase() }) return false
        // If every part has two or fewer characters, a call marker is required. "ab.cd" fails, but
        // "ab.cd()" passes.
        if (parts.none { it.length > 2 } && !isCall) return false
        if (parts.first().lowercase() in ABBREVIATIONS) return false
        val tail = parts.last()
        val foldsTail = tail.lowercase() in FILE_ENDINGS
        // A capitalized later part must be mixed case with at least two capitals.
        val ruleOut = parts.drop(1).any { part ->
            if (!part[0].isUpperCase()) return@any false
            val upper = part.count(Char::isUpperCase)
            upper < 2 || upper >= part.length
        }
        if (ruleOut) return false
        // A capitalized head without further capitals passes only with an
        // underscore, a file ending or a call marker.
        if (parts.first()[0].isUpperCase() && parts.first().drop(1).none(Char::isUpperCase) &&
            '_' !in compact && !foldsTail && !isCall
        ) return false
        // A one-character tail needs a call marker or the head used as an
        // object at least twice in the text.
        if (tail.length == 1 && !isCall && objectMentions(parts.first(), text) < 2) return false
        return true
    }

    // Counts "head." followed by a name, where the head does not continue a
    // longer name or dotted chain.
    private fun objectMentions(head: String, text: String): Int {
        val dotted = "$head."
        var count = 0
        var position = text.indexOf(dotted)
        while (position >= 0) {
            val end = position + dotted.length
            // A head preceded by '.' or a word character is part of a longer name or chain and is
            // not counted.
            if (end < text.length && text[end].isNameStart() &&
                (position == 0 || text[position - 1] != '.' &&
                    !TranslationText.isIcuWordCharacter(text.codePointBefore(position)))
            ) count++
            position = text.indexOf(dotted, position + 1)
        }
        return count
    }

    private fun needsNormalizing(value: Int): Boolean =
        value == 0x2126 || value == 0x212B || value == 0x212A || value == 0x0338 || value == 0x20D7

}
