package com.bradania.zotero.reading

import java.util.Locale
import kotlin.math.abs

/**
 * Joins the lines of a text block into one string. At each line break it decides from the
 * fragments and the book's vocabulary whether a break hyphen stays, is dropped, or a plain
 * separator stands between the lines.
 */
class LineJoiner(private val vocab: HyphenVocabulary) {

    /** What lands in the joined text between two line fragments. */
    sealed class Boundary {
        data class Separator(val text: String) : Boundary()
        object KeepHyphen : Boundary()
        object DropHyphen : Boundary()
    }

    fun join(
        lines: List<DocumentStructureEstimator.Line>,
        keepEndHyphen: Boolean = true,
    ): JoinedLines {
        val out = StringBuilder()
        val offsets = ArrayList<Int>(lines.size)
        val lineTexts = ArrayList<String>(lines.size)
        var prevLine: DocumentStructureEstimator.Line? = null
        // The token running across earlier breaks, so a word broken over several lines is judged
        // whole and not by its last fragment.
        var runToken = ""

        for (line in lines) {
            val b = line.text
            val prev = prevLine
            if (prev == null) {
                offsets.add(0)
                lineTexts.add(b)
                out.append(b)
                runToken = lastToken(b)
                prevLine = line
                continue
            }
            val a = lineTexts.last()
            val glue = prev.joinsNext ||
                vocab.joinPairs.contains(HyphenVocabulary.wordKey(lastToken(a)) to HyphenVocabulary.wordKey(firstToken(b)))
            // A glued break whose hyphen was not printed gets one added here. eff carries it so
            // lineBoundary weighs the break like a printed hyphen.
            val breakHyphen = glue && !endsInLineBreakHyphen(out.takeLast(1).toString())
            val eff = if (breakHyphen) a + "-" else a

            // The run must end in the hyphen as well, since lineBoundary strips its last character
            // to find the tail fragment.
            if (breakHyphen) runToken += "-"
            val boundary = if (!continuesOnTheRow(line, prev) &&
                (line.isInlineTail || !standsWhereAWordGoesOn(line, prev))
            ) {
                // The line neither goes on along the row nor stands where a wrapped line
                // would: nothing was broken here.
                Boundary.Separator(DocumentStructureEstimator.joinSeparator(eff, b))
            } else {
                lineBoundary(eff, b, runToken)
            }

            val separator = when (boundary) {
                is Boundary.Separator -> (if (breakHyphen) "-" else "") + boundary.text
                Boundary.KeepHyphen -> if (breakHyphen) "-" else ""
                // A printed hyphen is taken out of both the text and the stored line. An added one
                // was never appended, so only the run loses it.
                Boundary.DropHyphen -> {
                    if (!breakHyphen) {
                        out.deleteCharAt(out.length - 1)
                        lineTexts[lineTexts.lastIndex] = a.dropLast(1)
                    }
                    runToken = runToken.dropLast(1)
                    ""
                }
            }
            // An added hyphen alone also means no space, so the run goes on across the break.
            if (separator.isEmpty() || breakHyphen && separator == "-") {
                // No space stands between the two lines, so the token running across the
                // break grows by the next line unless that line holds a space of its own.
                runToken = if (b.any { it.isWhitespace() }) lastToken(b) else runToken + b
            } else {
                runToken = lastToken(b)
            }
            out.append(separator)
            // offsets[i] is where line i starts in the text, just past its separator.
            offsets.add(out.length)
            lineTexts.add(b)
            out.append(b)
            prevLine = line
        }

        // A last line marked to join onward keeps its break hyphen only after a letter. It goes
        // into the text and the last stored line, so every offset stays valid.
        val endsWithBreakHyphen = keepEndHyphen && lines.lastOrNull()?.joinsNext == true &&
            lineTexts.last().let { it.isNotEmpty() && Character.isLetter(it.codePointBefore(it.length)) }
        if (endsWithBreakHyphen) {
            lineTexts[lineTexts.lastIndex] = lineTexts.last() + "-"
            out.append('-')
        }
        return JoinedLines(out.toString(), lineTexts, offsets, endsWithBreakHyphen)
    }

    internal fun lineBoundary(previous: String, next: String, run: String? = null): Boundary {
        val base = DocumentStructureEstimator.joinSeparator(previous, next)
        val first = next.firstOrNull() ?: return Boundary.Separator(base)
        if (first.isWhitespace()) return Boundary.Separator(base)
        val firstCp = next.codePointAt(0)
        val nextLetter = Character.isAlphabetic(firstCp)
        val nextLower = Character.isLowerCase(firstCp)
        val nextUpper = Character.isUpperCase(firstCp)
        val nextDigit = isSwiftNumber(firstCp)
        val prevWord = run ?: lastToken(previous)
        val prevLast = previous.lastOrNull()

        if (prevLast != null && (prevLast in LINE_BREAK_HYPHENS || prevLast == SOFT_HYPHEN)) {
            val nextFirst = firstToken(next)
            // Combining marks are skipped so that an accented letter before the hyphen counts as a
            // letter. Nothing before the hyphen means no break.
            val tailCp = lastBaseCodePoint(previous.dropLast(1)) ?: return Boundary.Separator(base)
            // A hyphen after a space stands alone as a dash, not inside a word.
            if (Character.isWhitespace(tailCp) || Character.isSpaceChar(tailCp)) return Boundary.Separator(base)
            val tailLetter = Character.isAlphabetic(tailCp)
            val tailDigit = isSwiftNumber(tailCp)

            if (prevLast == SOFT_HYPHEN) {
                // A soft hyphen goes whenever letters on both sides read as one word.
                return if (tailLetter && nextLetter && isWordContinuation(nextFirst)) {
                    Boundary.DropHyphen
                } else {
                    Boundary.Separator(base)
                }
            }

            // The tail comes from the run rather than from previous, so fragments already joined
            // across earlier breaks count.
            val tail = HyphenVocabulary.lastUnit(prevWord.dropLast(1))
            val head = HyphenVocabulary.firstUnit(nextFirst)
            // && binds tighter than ||: any address in the run counts, but an address only on the
            // next line counts only after a letter or digit.
            if (isAddress(prevWord) || isAddress(nextFirst) && (tailLetter || tailDigit)) {
                if (first == '(' || first == '[') return Boundary.Separator(base)
                val tailKey = HyphenVocabulary.wordKey(HyphenVocabulary.lastSegment(tail))
                val nextKey = HyphenVocabulary.wordKey(HyphenVocabulary.firstSegment(head))
                if (tailKey.isNotEmpty() && nextKey.isNotEmpty() && nextLower) {
                    // A word that the vocabulary writes only reunited was broken.
                    if (vocab.writes(tailKey + nextKey) && !vocab.writes(tailKey)) return Boundary.DropHyphen
                    // Letter fragments the vocabulary knows on neither side were a word, too.
                    if (tailLetter &&
                        HyphenVocabulary.characterBases(tailKey).all { Character.isAlphabetic(it) } &&
                        HyphenVocabulary.characterBases(nextKey).all { Character.isAlphabetic(it) } &&
                        !vocab.writes(tailKey) && !vocab.writes(nextKey)
                    ) {
                        return Boundary.DropHyphen
                    }
                }
                return Boundary.KeepHyphen
            }
            if (tailLetter) {
                val keyed = HyphenVocabulary.wordKey(tail).isNotEmpty() && HyphenVocabulary.wordKey(head).isNotEmpty()
                if (nextLetter && nextLower) {
                    if (!isWordContinuation(nextFirst) || !keyed) return Boundary.Separator(base)
                    // "pre- and post-": the hyphen stays suspended before a conjunction,
                    // unless the vocabulary writes the pair as one word.
                    if (head.lowercase(Locale.ROOT) in SUSPENDED_HYPHEN_FOLLOWERS &&
                        !vocab.writes(HyphenVocabulary.wordKey(tail) + HyphenVocabulary.wordKey(head))
                    ) {
                        return Boundary.Separator(base)
                    }
                    // A one-character tail, or one letter after a digit, keeps its hyphen whatever
                    // the vocabulary says.
                    if (HyphenVocabulary.characterCount(tail) == 1 || HyphenVocabulary.endsInOneLetterAfterADigit(tail)) {
                        return Boundary.KeepHyphen
                    }
                    return if (vocab.keepsHyphen(tail, head)) Boundary.KeepHyphen else Boundary.DropHyphen
                }
                if (!keyed) return Boundary.Separator(base)
                if (nextLetter && nextUpper) {
                    // A capitalized fragment is dropped only if the book writes the pair together.
                    val written = if (HyphenVocabulary.opensTitleCasedPair(tail, head)) {
                        vocab.writesWithItsCapitals(tail, head) ||
                            vocab.writesOnlyWithCapitals(HyphenVocabulary.closedHalves(tail, head))
                    } else {
                        vocab.writes(HyphenVocabulary.wordKey(tail) + HyphenVocabulary.wordKey(head)) ||
                            vocab.writesWhatTheBreakParted(tail, head)
                    }
                    if (written) return Boundary.DropHyphen
                    // Otherwise a capital or digit in front, or an abbreviation behind, keeps the hyphen.
                    val tailStart = HyphenVocabulary.characterBases(tail).firstOrNull()
                    val tailCapital = tailStart != null && (Character.isUpperCase(tailStart) || isSwiftNumber(tailStart))
                    val headBases = HyphenVocabulary.characterBases(head)
                    // Two or more leading capitals, or a one-character head, read as an
                    // abbreviation. "USA" counts, and so does "A".
                    val headAbbreviation = headBases.takeWhile { Character.isUpperCase(it) }.size >= 2 || headBases.size == 1
                    return if (tailCapital || headAbbreviation) Boundary.KeepHyphen else Boundary.Separator(base)
                }
                if (nextDigit) {
                    return if (HyphenVocabulary.characterBases(tail).any { Character.isUpperCase(it) || isSwiftNumber(it) } ||
                        vocab.writesCompound(tail, head)
                    ) {
                        Boundary.KeepHyphen
                    } else {
                        Boundary.Separator(base)
                    }
                }
                return Boundary.Separator(base)
            }
            // After anything but a digit, only closing brackets, primes and apostrophes
            // carry a hyphen across the break.
            if (!tailDigit && (!Character.isBmpCodePoint(tailCp) || tailCp.toChar() !in ")]}\u2032\u2019")) {
                return Boundary.Separator(base)
            }
            return if (nextLetter || nextDigit || first == '(') Boundary.KeepHyphen else Boundary.Separator(base)
        }

        // Without a hyphen, an address broken after one of its signs is rejoined with no space at
        // all.
        val prevClose = prevWord.lastOrNull() ?: return Boundary.Separator(base)
        return when {
            prevClose !in ADDRESS_BREAK_SIGNS -> Boundary.Separator(base)
            continuesAddress(prevWord, firstToken(next)) -> Boundary.Separator("")
            else -> Boundary.Separator(base)
        }
    }

    /** The same lines joined by the shipped rules, which [shippedRecords] compares [join] against. */
    fun shippedJoin(lines: List<DocumentStructureEstimator.Line>): JoinedLines {
        val out = StringBuilder()
        val offsets = ArrayList<Int>(lines.size)
        val lineTexts = ArrayList<String>(lines.size)
        lines.forEachIndexed { i, line ->
            val b = line.text
            if (i == 0) {
                offsets.add(0)
                lineTexts.add(b)
                out.append(b)
                return@forEachIndexed
            }
            val prev = lines[i - 1]
            val a = lineTexts.last()
            val head = b.takeWhile { !it.isWhitespace() }
            val tail = a.takeLastWhile { !it.isWhitespace() }
            val tailKey = HyphenVocabulary.shippedWordKey(tail)
            val headKey = HyphenVocabulary.shippedWordKey(head)
            // Unglued, a printed '-' is dropped only before a lowercase start. Otherwise the plain
            // separator stands.
            if (!prev.joinsNext && !vocab.shippedJoinPairs.contains(tailKey to headKey)) {
                if (out.endsWith("-") && b.firstOrNull()?.isLowerCase() == true) {
                    out.deleteCharAt(out.length - 1)
                    lineTexts[lineTexts.lastIndex] = a.dropLast(1)
                } else {
                    out.append(DocumentStructureEstimator.joinSeparator(a, b))
                }
            } else {
                // Glued, any printed hyphen goes first. It comes back when the head holds a '-',
                // or when the pair is not a plain word but its hyphenated form is listed.
                if (out.endsWith("-")) {
                    out.deleteCharAt(out.length - 1)
                    lineTexts[lineTexts.lastIndex] = a.dropLast(1)
                }
                if ('-' in head || (tailKey + headKey) !in vocab.plainWords &&
                    (HyphenVocabulary.shippedHyphenKey(tail) + "-" + HyphenVocabulary.shippedHyphenKey(head)) in vocab.hyphenWords
                ) {
                    out.append('-')
                }
            }
            offsets.add(out.length)
            lineTexts.add(b)
            out.append(b)
        }
        return JoinedLines(out.toString(), lineTexts, offsets)
    }

    /**
     * Per line, the edits that turn [joined] into the [shippedJoin] of the same lines.
     * Null when both joins agree, when they do not split into the same lines, or when the
     * records do not rebuild the shipped text.
     */
    fun shippedRecords(
        lines: List<DocumentStructureEstimator.Line>,
        joined: JoinedLines = join(lines),
    ): List<LineJoinBasis.Line>? {
        val shipped = shippedJoin(lines)
        if (shipped.text == joined.text) return null
        val n = lines.size
        // Records are built per line, so both joins must give one offset for each input line.
        if (joined.offsets.size != n || shipped.offsets.size != n) return null
        val records = ArrayList<LineJoinBasis.Line>(n)
        for (i in 0 until n) {
            val start = joined.offsets[i]
            val end = start + joined.lineTexts[i].length
            val next = if (i + 1 < n) joined.offsets[i + 1] else joined.text.length
            val shippedStart = shipped.offsets[i]
            val shippedEnd = if (i + 1 < n) shipped.offsets[i + 1] else shipped.text.length
            if (start > end || end > next || next > joined.text.length || shippedStart > shippedEnd) return null

            val ours = joined.text.substring(start, end)
            val separator = joined.text.substring(end, next)
            val theirs = shipped.text.substring(shippedStart, shippedEnd)

            // Length of the prefix both versions of the line share.
            var shiftAt = 0
            while (shiftAt < ours.length && shiftAt < theirs.length && ours[shiftAt] == theirs[shiftAt]) shiftAt++

            // Our line past the common prefix is cut; the shipped rest takes the separator's place.
            val edits = if (shiftAt < ours.length) listOf(LineJoinBasis.Edit(shiftAt, ours.length - shiftAt, "")) else emptyList()

            records.add(LineJoinBasis.Line(
                offset = start,
                length = ours.length,
                legacyTail = theirs.substring(shiftAt).takeIf { it != separator },
                edits = edits,
            ))
        }
        // The records count only if they rebuild the shipped text exactly.
        val basis = LineJoinBasis.of(joined.text, records) ?: return null
        if (basis.lineJoinText != shipped.text) return null
        return records
    }

    // The last code point of the text that is not a combining mark.
    private fun lastBaseCodePoint(text: String): Int? {
        var i = text.length
        while (i > 0) {
            val cp = text.codePointBefore(i)
            // Stepping back by charCount keeps surrogate pairs whole.
            i -= Character.charCount(cp)
            // getType returns an Int, while the mark constants are bytes.
            when (Character.getType(cp).toByte()) {
                Character.NON_SPACING_MARK, Character.COMBINING_SPACING_MARK, Character.ENCLOSING_MARK -> Unit
                else -> return cp
            }
        }
        return null
    }

    companion object {
        private const val SAME_ROW_ABUTTING_GAP = 0.6f
        private const val SAME_ROW_BASELINE_SLACK = 0.25f
        private const val SOFT_HYPHEN = '\u00AD'

        // Characters that can end a line broken inside a word.
        private val LINE_BREAK_HYPHENS = setOf(
            '-', '\u058A', '\u1400', '\u1806', '\u2010', '\u2E17', '\u2E1A', '\u30A0', '\uFE63', '\uFF0D',
        )

        // Signs after which an address may have been broken across lines.
        private val ADDRESS_BREAK_SIGNS = setOf('/', '.', '_', '=', '?', '&', '#', '%', ':', '~', '+')

        // Conjunctions after which a hyphen stands suspended, as in "pre- and post-".
        private val SUSPENDED_HYPHEN_FOLLOWERS = setOf("and", "or", "und", "oder", "et", "ou")

        fun endsInLineBreakHyphen(text: String): Boolean {
            val last = text.lastOrNull() ?: return false
            return last in LINE_BREAK_HYPHENS || last == SOFT_HYPHEN
        }

        fun lastToken(text: String): String = text.takeLastWhile { !it.isWhitespace() }

        fun firstToken(text: String): String = text.takeWhile { !it.isWhitespace() }

        // URLs, www. and doi.org/ addresses, and e-mail addresses with letters on both sides of '@'.
        fun isAddress(token: String): Boolean {
            if ("://" in token) return true
            val lower = token.lowercase(Locale.ROOT)
            if (lower.startsWith("www.") || "doi.org/" in lower) return true
            val at = token.indexOf('@')
            // The '@' must be neither first nor last.
            return at > 0 && at < token.length - 1 &&
                token.substring(0, at).any { it.isLetter() } &&
                token.substring(at + 1).any { it.isLetter() }
        }

        // Whether [right] goes on with the address that [run] broke off after one of its signs.
        fun continuesAddress(run: String, right: String): Boolean {
            val last = run.lastOrNull() ?: return false
            if (last !in ADDRESS_BREAK_SIGNS) return false
            val first = right.firstOrNull() ?: return false
            if (first == '[' || first == '(' || first == '<' || !isAddress(run)) return false
            val lower = right.lowercase(Locale.ROOT)
            // A new address starts here instead.
            if (!run.endsWith("://") && (lower.startsWith("http") || lower.startsWith("www.") || lower.startsWith("doi:"))) {
                return false
            }
            // After these signs the address always goes on. Past here, only '.' and '/' remain.
            if (last in "=?&%:~+_#") return true
            val digits = right.takeWhile { it.isDigit() }.length
            if (last == '.') {
                // After '.', a digit continues only with at least four digits or a '/' in the
                // token.
                if (first.isDigit()) return digits >= 4 || '/' in right
                return first.isLetter() && first.isLowerCase()
            }
            if (first.isDigit()) {
                // After '/', a digit continues with four digits, a '/', or a '.' and at least two
                // digits.
                return digits >= 4 || '/' in right || '.' in right && digits >= 2
            }
            val core = right.trim { it in ".,;:)]\u201D\u2019\"'" }
            // A plain word after '/' reads as prose, not as a path.
            return core.isNotEmpty() && !core.all { it.isLetter() }
        }

        // Whether the token reads as the rest of a word: letters first, and a single ASCII
        // letter only when no math symbol follows it.
        fun isWordContinuation(token: String): Boolean {
            var stop = -1
            var letters = 0
            var asciiStart = false
            var i = 0
            while (i < token.length) {
                val cp = token.codePointAt(i)
                var end = i + Character.charCount(cp)
                while (end < token.length) {
                    val mark = token.codePointAt(end)
                    if (!HyphenVocabulary.isCombiningMark(mark)) break
                    end += Character.charCount(mark)
                }
                if (stop < 0) {
                    if (Character.isAlphabetic(cp)) {
                        // A letter with combining marks spans more than one char, so it never
                        // counts as a lone ASCII letter.
                        if (letters == 0) asciiStart = cp < 128 && end - i == 1
                        letters++
                    } else {
                        stop = i
                    }
                }
                i = end
            }
            if (letters == 0) return false
            // Two or more leading letters always read as a word. A single letter only does so when
            // it is ASCII and no math sign follows.
            if (letters != 1) return true
            if (!asciiStart) return false
            if (stop < 0) return true
            val cp = token.codePointAt(stop)
            return (!Character.isBmpCodePoint(cp) || cp.toChar() !in DocumentStructureEstimator.MATH_SYMBOLS) &&
                !InlineMathRules.isSuspectScalar(cp)
        }

        // Whether [line] lies below [previous], or on another page, the way a wrapped line does.
        fun standsWhereAWordGoesOn(
            line: DocumentStructureEstimator.Line,
            previous: DocumentStructureEstimator.Line,
        ): Boolean {
            // Without baselines on both lines, a wrap is assumed.
            val baseline = line.baseline ?: return true
            val previousBaseline = previous.baseline ?: return true
            if (line.pageIndex != previous.pageIndex) return true
            // The baseline must lie more than half the larger font size under the previous one.
            // Example: previous 700, size 10 means it must be under 695.
            if (baseline >= previousBaseline - maxOf(line.fontSize, previous.fontSize) * 0.5f) return false
            // A line that comes no later in text order and does not overlap the previous one
            // horizontally does not read as its wrap.
            if (line.startCharIndex <= previous.startCharIndex &&
                !(minOf(line.right, previous.right) > maxOf(line.left, previous.left))
            ) {
                return false
            }
            return true
        }

        // Whether [line] goes on right after [previous] on the same baseline.
        fun continuesOnTheRow(
            line: DocumentStructureEstimator.Line,
            previous: DocumentStructureEstimator.Line,
        ): Boolean {
            val baseline = line.baseline ?: return false
            val previousBaseline = previous.baseline ?: return false
            // Only a line later in text order on the same page can go on along the row.
            if (line.pageIndex != previous.pageIndex || previous.startCharIndex < 0 ||
                line.startCharIndex <= previous.startCharIndex
            ) {
                return false
            }
            val size = maxOf(line.fontSize, previous.fontSize)
            val gap = line.left - previous.right
            // Example: size 10 allows baselines within 2.5 of each other and a gap from -2.5 to 6.
            return abs(baseline - previousBaseline) <= size * SAME_ROW_BASELINE_SLACK &&
                gap >= -size * SAME_ROW_BASELINE_SLACK && gap <= size * SAME_ROW_ABUTTING_GAP
        }
    }
}
