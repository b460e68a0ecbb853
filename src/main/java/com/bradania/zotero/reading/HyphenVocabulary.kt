package com.bradania.zotero.reading

import com.bradania.zotero.pdf.PdfiumHyphen

/**
 * What one document's extracted text shows about which words are written
 * joined and which with a hyphen, used to decide whether a hyphen at a line
 * break belongs to the word.
 */
class HyphenVocabulary(
    val joinPairs: Set<Pair<String, String>>,
    val plainWords: Set<String>,
    val hyphenWords: Set<String>,
    /** Words written with a capital after their first character, case kept. */
    val wordsWithInnerCapitals: Set<String> = emptySet(),
    /** Lowercased words that were written with a capital letter. */
    val capitalisedWords: Set<String> = emptySet(),
    /** Lowercased words that were written without any capital letter. */
    val smallLetterWords: Set<String> = emptySet(),
    /** Keys of words written whole, not broken at a line end. */
    val words: Set<String> = plainWords,
    /** Word keys that were written more than once. */
    val repeatedWords: Set<String> = emptySet(),
    /** Hyphenated words, keyed with their hyphens. */
    val compounds: Set<String> = hyphenWords,
    /** Pairs parted by the extractor's hyphen markers in the raw page text. */
    val shippedJoinPairs: Set<Pair<String, String>> = joinPairs,
) {
    /**
     * Whether the hyphen between these two wrapped line fragments belongs to
     * the word.
     */
    fun keepsHyphen(left: String, right: String): Boolean {
        // A hyphen inside the right half makes the whole a compound.
        if ('-' in right) return true
        if (words.contains(wordKey(left) + wordKey(right))) return false
        if (compounds.contains(hyphenKey(left) + "-" + hyphenKey(right))) return true
        val prevKey = wordKey(lastSegment(left))
        val nextKey = wordKey(right)
        val prevTail = characterBases(prevKey)
        val nextHead = characterBases(nextKey)
        if ('-' in left) {
            if (writesWhatTheBreakParted(left, right)) return false
            // A long last segment followed by a short all-letter tail joins.
            if (nextHead.size < 3 && prevTail.size >= 3) {
                return !prevTail.all { Character.isAlphabetic(it) } || !nextHead.all { Character.isAlphabetic(it) }
            }
            return true
        }
        // Two full-length letter runs keep the hyphen only when both were
        // written as words more than once.
        if (prevTail.size < 3 || nextHead.size < 3) return false
        if (!prevTail.all { Character.isAlphabetic(it) } || !nextHead.all { Character.isAlphabetic(it) }) return false
        return repeatedWords.contains(prevKey) && repeatedWords.contains(nextKey)
    }

    /** Whether [key] was written as a whole word. */
    fun writes(key: String): Boolean = key.isNotEmpty() && words.contains(key)

    /** Whether the halves around the break were written joined somewhere. */
    fun writesWhatTheBreakParted(left: String, right: String): Boolean =
        words.contains(wordKey(lastSegment(left)) + wordKey(firstSegment(right))) ||
            compounds.contains((hyphenKey(left) + hyphenKey(right)))

    /** Whether the pair was written as a hyphenated compound. */
    fun writesCompound(left: String, right: String): Boolean =
        compounds.contains((hyphenKey(left) + "-" + hyphenKey(right)))

    /** Whether the joined halves, case kept, were written with an inner capital. */
    fun writesWithItsCapitals(left: String, right: String): Boolean =
        casedKey(lastSegment(left)) + casedKey(firstSegment(right)) in wordsWithInnerCapitals

    /** Whether [key] was written with capitals but never without one. */
    fun writesOnlyWithCapitals(key: String): Boolean =
        key in capitalisedWords && key !in smallLetterWords

    /** Collects the vocabulary from page text. */
    class Builder {
        private val joinPairs = LinkedHashSet<Pair<String, String>>()
        private val shippedJoinPairs = LinkedHashSet<Pair<String, String>>()
        private val plainWords = LinkedHashSet<String>()
        private val hyphenWords = LinkedHashSet<String>()
        private val wordsWithInnerCapitals = LinkedHashSet<String>()
        private val capitalisedWords = LinkedHashSet<String>()
        private val smallLetterWords = LinkedHashSet<String>()
        private val words = LinkedHashSet<String>()
        private val repeatedWords = LinkedHashSet<String>()
        private val compounds = LinkedHashSet<String>()
        private var afterBrokenWord = false

        fun addPageText(raw: String) {
            for (match in HYPHEN_PAIR.findAll(raw)) {
                // A pattern without the two word groups finds no pair.
                val left = wordKey(match.groupValues.getOrElse(1) { "" })
                val right = wordKey(match.groupValues.getOrElse(2) { "" })
                if (left.isNotEmpty() && right.isNotEmpty()) joinPairs.add(left to right)
            }
            for (match in SHIPPED_HYPHEN_PAIR.findAll(raw)) {
                val left = shippedWordKey(match.groupValues[1])
                val right = shippedWordKey(match.groupValues[2])
                if (left.isNotEmpty() && right.isNotEmpty()) shippedJoinPairs.add(left to right)
            }
            // Tokens carrying the extractor's break markers are left out.
            for (token in SHIPPED_WHITESPACE.split(raw)) {
                if (token.any { it == PdfiumHyphen.PAGE_TEXT_CHAR || it == PdfiumHyphen.CHAR_LIST_CHAR }) continue
                if ('-' in token) hyphenWords.add(shippedHyphenKey(token))
                else shippedWordKey(token).takeIf(String::isNotEmpty)?.let(plainWords::add)
            }
            // The break markers become a hyphen at a line end.
            val normalized = raw
                .replace(PdfiumHyphen.PAGE_TEXT_CHAR.toString(), "-\n")
                .replace(PdfiumHyphen.CHAR_LIST_CHAR.toString(), "-\n")
            addLines(normalized.split(LINE_BREAK))
        }

        /**
         * Adds the words of these lines. A word broken at a line end and its
         * continuation on the next line are not counted as whole words.
         */
        fun addLines(lines: List<String>) {
            for (line in lines) {
                var nextBroken = false
                var firstToken = true
                for (token in WHITESPACE.split(line)) {
                    if (token.isEmpty()) continue
                    val tokenUnits = units(token)
                    for ((index, source) in tokenUnits.withIndex()) {
                        nextBroken = index == tokenUnits.size - 1 && source.endsWith('-')
                        val pieceStartsBroken = afterBrokenWord && firstToken && index == 0
                        val trimmed = source.trim(*charArrayOf())
                        if (trimmed.isNotEmpty()) {
                            if (!nextBroken && !pieceStartsBroken) {
                                trimmed.split(*charArrayOf())
                                    .forEach { addWordRuns(it, wordsWithInnerCapitals, capitalisedWords, smallLetterWords) }
                            }
                            if ('-' in trimmed) {
                                hyphenKey(trimmed).takeIf { it.isNotEmpty() }?.let { compounds.add(it) }
                            } else if (!nextBroken && !pieceStartsBroken) {
                                wordKey(trimmed).takeIf { it.isNotEmpty() }
                                    ?.let { if (!words.add(it)) repeatedWords.add(it) }
                            }
                        }
                    }
                    if (tokenUnits.isEmpty()) nextBroken = false
                    firstToken = false
                }
                afterBrokenWord = nextBroken
            }
        }

        fun copy(): Builder = Builder().also { copy ->
            copy.joinPairs.addAll(joinPairs)
            copy.shippedJoinPairs.addAll(shippedJoinPairs)
            copy.plainWords.addAll(plainWords)
            copy.hyphenWords.addAll(hyphenWords)
            copy.wordsWithInnerCapitals.addAll(wordsWithInnerCapitals)
            copy.capitalisedWords.addAll(capitalisedWords)
            copy.smallLetterWords.addAll(smallLetterWords)
            copy.words.addAll(words)
            copy.repeatedWords.addAll(repeatedWords)
            copy.compounds.addAll(compounds)
            copy.afterBrokenWord = afterBrokenWord
        }

        fun build() = HyphenVocabulary(
            joinPairs, plainWords, hyphenWords, wordsWithInnerCapitals, capitalisedWords,
            smallLetterWords, words, repeatedWords, compounds, shippedJoinPairs,
        )
    }

    companion object {
        private val SHIPPED_HYPHEN_PAIR =
            Regex("([^\\s\\uFFFE\\u0002]+)[\\uFFFE\\u0002]([^\\s\\uFFFE\\u0002]+)")
        private val HYPHEN_PAIR =
            Regex("")
        private val SHIPPED_WHITESPACE = Regex("")
        private val WHITESPACE = Regex("")

        /** A word lowercased and stripped to letters and digits. */
        fun shippedWordKey(w: String): String =
            w.filter(Char::isLetterOrDigit).lowercase()

        /** A compound lowercased and stripped to letters, digits and hyphens. */
        fun shippedHyphenKey(w: String): String =
            w.filter { it.isLetterOrDigit() || it == '-' }.trim(*charArrayOf()).lowercase()

        /** The token reduced to its word characters and their combining marks, lowercased. */
        fun wordKey(w: String): String = keep(w, hyphens = false).lowercase()

        /** As [wordKey], with hyphens kept. */
        fun hyphenKey(w: String): String =
            keep(w, hyphens = true).trim(*charArrayOf()).lowercase()

        /** [wordKey] with case preserved. */
        fun casedKey(token: String): String = keep(token, hyphens = false)

        private fun keep(text: String, hyphens: Boolean): String {
            val out = StringBuilder(text.length)
            var index = 0
            while (index < text.length) {
                val base = text.codePointAt(index)
                var end = index + Character.charCount(base)
                // Combining marks travel with their base character.
                while (end < text.length) {
                    val mark = text.codePointAt(end)
                    if (!isCombiningMark(mark)) break
                    end += Character.charCount(mark)
                }
                if (isWordCharacter(base) || hyphens && base == '-'.code) {
                    out.appendRange(text, index, end)
                }
                index = end
            }
            return out.toString()
        }

        /** Visits each base character with the span it covers including its combining marks. */
        internal inline fun forEachCharacter(
            text: String,
            action: (base: Int, start: Int, end: Int) -> Unit,
        ) {
            var index = 0
            while (index < text.length) {
                val base = text.codePointAt(index)
                var end = index + Character.charCount(base)
                while (end < text.length) {
                    val mark = text.codePointAt(end)
                    if (!isCombiningMark(mark)) break
                    end += Character.charCount(mark)
                }
                action(base, index, end)
                index = end
            }
        }

        /** The base characters of the text, combining marks left out. */
        internal fun characterBases(text: String): IntArray {
            val bases = ArrayList<Int>(text.length)
            forEachCharacter(text) { base, _, _ -> bases.add(base) }
            return bases.toIntArray()
        }

        /** Non-spacing, enclosing and spacing combining marks. */
        fun isCombiningMark(code: Int): Boolean {
            val type = Character.getType(code).toByte()
            return type == Character.NON_SPACING_MARK ||
                    type == Character.ENCLOSING_MARK ||
                    type == Character.COMBINING_SPACING_MARK
        }

        internal fun isWordCharacter(code: Int): Boolean =
            Character.isAlphabetic(code) || isSwiftNumber(code)

        /**
         * The runs of word characters and hyphens in the token. Unicode
         * hyphens (U+2010, U+2011) count as '-', soft hyphens are dropped and
         * any other character ends a run.
         */
        fun units(token: String): List<String> {
            val units = mutableListOf<String>()
            val current = StringBuilder()
            forEachCharacter(token) { base, start, end ->
                when {
                    base == 0x2010 || base == 0x2011 -> current.append('-')
                    base == SOFT_HYPHEN -> {}
                    isUnitCharacter(base) ->
                        current.appendRange(token, start, end)
                    current.isNotEmpty() -> {
                        units.add(current.toString())
                        current.setLength(0)
                    }
                }
            }
            if (current.isNotEmpty()) units.add(current.toString())
            return units
        }

        /** The last unit of the token, read from its right end. */
        fun lastUnit(token: String): String {
            class Piece(val base: Int, val start: Int, val end: Int)
            val pieces = mutableListOf<Piece>()
            forEachCharacter(token) { base, start, end ->
                pieces.add(Piece(base, start, end))
            }
            val unit = mutableListOf<String>()
            for (piece in pieces.asReversed()) {
                when {
                    piece.base == SOFT_HYPHEN -> {}
                    piece.base == 0x2010 || piece.base == 0x2011 ->
                        unit.add("-")
                    isUnitCharacter(piece.base) ->
                        unit.add(token.substring(piece.start, piece.end))
                    unit.isNotEmpty() -> break
                }
            }
            return unit.asReversed().joinToString("").trim(*charArrayOf())
        }

        /** The first unit of the token. */
        fun firstUnit(token: String): String {
            val unit = StringBuilder()
            forEachCharacter(token) { base, start, end ->
                when {
                    base == SOFT_HYPHEN -> {}
                    base == 0x2010 || base == 0x2011 -> unit.append('-')
                    isUnitCharacter(base) -> unit.appendRange(token, start, end)
                    unit.isNotEmpty() -> return unit.toString().trim(*charArrayOf())
                }
            }
            return unit.toString().trim(*charArrayOf())
        }

        private fun isUnitCharacter(base: Int): Boolean =
            isWordCharacter(base) || base == HYPHEN

        /** The last non-empty segment of the unit; empty when there is none. */
        fun lastSegment(unit: String): String =
            unit.split(*charArrayOf()).lastOrNull { it.isNotEmpty() } ?: ""

        /** The first non-empty segment of the unit; empty when there is none. */
        fun firstSegment(unit: String): String =
            unit.split(*charArrayOf()).firstOrNull { it.isNotEmpty() } ?: ""

        /** Whether the unit ends in a number followed by one letter. */
        fun endsInOneLetterAfterADigit(unit: String): Boolean {
            val bases = characterBases(unit)
            return bases.size >= 2 &&
                    isSwiftNumber(bases[bases.size - 2]) &&
                Character.isAlphabetic(bases[bases.size - 1])
        }

        /** The word keys of the halves around the break, joined. */
        fun closedHalves(left: String, right: String): String =
            wordKey(lastSegment(left)) + wordKey(firstSegment(right))

        /**
         * Whether the left segment opens with a capital and the right half
         * opens with a capital followed by a lowercase letter.
         */
        fun opensTitleCasedPair(left: String, right: String): Boolean {
            val lastBase = characterBases(lastSegment(left)).firstOrNull() ?: return false
            if (!Character.isAlphabetic(lastBase) || !Character.isUpperCase(lastBase)) return false
            val first = characterBases(right)
            return first.size >= 2 &&
                    Character.isAlphabetic(first[0]) && Character.isUpperCase(first[0]) &&
                    Character.isAlphabetic(first[1]) && Character.isLowerCase(first[1])
        }

        /**
         * Sorts each run of word characters in the token by its capitals:
         * runs with a capital after their first character go to
         * [innerCapitals] as written, and every run goes lowercased to
         * [capitalised] or [smallLetters].
         */
        fun addWordRuns(
            token: String,
            innerCapitals: MutableSet<String>,
            capitalised: MutableSet<String>,
            smallLetters: MutableSet<String>,
        ) {
            val run = StringBuilder()
            var inner = false
            var started = false

            fun flush() {
                if (run.isEmpty()) return
                val word = run.toString()
                if (inner) innerCapitals.add(word)
                if (started) capitalised.add(word.lowercase()) else smallLetters.add(word.lowercase())
                run.setLength(0)
                inner = false
                started = false
            }
            forEachCharacter(token) { base, start, end ->
                when {
                    !isWordCharacter(base) -> flush()
                    else -> {
                        val upper = Character.isUpperCase(base)
                        // An inner capital only counts after the run's first character.
                        if (upper && run.isNotEmpty() && Character.isAlphabetic(base)) inner = true
                        if (upper) started = true
                        run.appendRange(token, start, end)
                    }
                }
            }
            flush()
        }

        /** The number of base characters in the text, combining marks included in their base. */
        internal fun characterCount(text: String): Int {
            var count = 0
            forEachCharacter(text) { _, _, _ -> count++ }
            return count
        }

        val EMPTY = HyphenVocabulary(emptySet(), emptySet(), emptySet())

        const val COMPOUND_HALF_MIN_LETTERS = 3
        private const val SOFT_HYPHEN = 0xAD
        private const val HYPHEN = '-'.code
        private val LINE_BREAK = Regex("")
    }
}
