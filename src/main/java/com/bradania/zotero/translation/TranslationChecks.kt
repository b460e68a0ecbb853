package com.bradania.zotero.translation

import com.bradania.zotero.reading.DocumentFigureRegions
import java.text.Normalizer

/** Per-block checks on a translation: invented markup, repetition, echo and source class. */
object TranslationChecks {
    /** Back-to-back repeats of a block that count as a stutter. */
    const val REPETITION_RUNS = 4

    /** Longest block, in tokens, searched for back-to-back repeats. */
    const val MAXIMUM_REPETITION_PERIOD = 16

    /** Fewest tokens a repeated final sentence needs to count as a stutter. */
    const val REPEATED_TAIL_TOKENS = 8

    /** Twenty or more ASCII letters in a row. */
    private val LONG_LETTER_RUN = Regex("[A-Za-z]{20,}")
    private val TRIMMED = charArrayOf('.', ',', ';', ':', '(', ')', '[', ']')

    fun sourceKind(text: String): Kind {
        val words = TranslationText.words(text)
        // Short blocks default to prose; this also keeps `count` from being zero below.
        if (words.size < MINIMUM_TOKENS_TO_JUDGE) return Kind.PROSE
        val count = words.size.toDouble()
        // Trimming punctuation lets "the," or "(and" match the word lists.
        val tokens = words.map { it.lowercase().trim(*TRIMMED) }
        val closedClass = tokens.count { it in functionWords }
        val prose = tokens.count { it in TranslationSourceLanguage.PROSE_WORDS }
        // The larger of the two counts, not their sum, so a word on both lists is not counted
        // twice.
        val prosey = maxOf(closedClass, prose)

        // Parenthetical citations such as "(see Smith 2019)" are blanked first, so in-text
        // citations in prose do not raise the reference density. The group must hold two lowercase
        // letters in a row and a year.
        val citations = parentheticalCitations.replace(text, " ")
        // Example: 20 words, 2 markers and 1 URL marker give (2 + 1 * 2) / 20 = 0.2, which is at
        // least 0.15, so the block is REFERENCES. This runs before the script checks, so CJK
        // reference lists are caught too.
        val referenceDensity = (
            REFERENCE_MARKERS.findAll(citations).count() +
                REFERENCE_URL_MARKERS.findAll(citations).count() * REFERENCE_URL_MARKER_WEIGHT
            ) / count
        if (referenceDensity >= REFERENCE_MARKER_DENSITY) return Kind.REFERENCES

        // The classes below rest on Latin words, which CJK prose lacks.
        if (isWrittenInCjk(text)) return Kind.PROSE
        // Prose in other non-Latin alphabets lacks Latin function words too.
        if (isWrittenInNonLatinScript(text)) return Kind.PROSE
        // A run of 20 or more ASCII letters keeps a block with few function words out of DATA.
        // Such a run is one unbroken stretch, so the word split cannot find function words inside
        // it.
        if (prosey / count < DATA_FUNCTION_WORD_SHARE && !LONG_LETTER_RUN.containsMatchIn(text)) return Kind.DATA
        // A reference list is dense in years and capitalised names and light on function words.
        val yearMarkers = bibliographyYear.findAll(text).count()
        // Example: 40 words holding 3 years give 0.075 per word, which passes. The block then also
        // needs at most 0.27 prose share and at least 12 capitalised words.
        if (yearMarkers >= BIBLIOGRAPHY_YEARS && yearMarkers / count >= BIBLIOGRAPHY_YEAR_DENSITY &&
            prosey / count <= BIBLIOGRAPHY_FUNCTION_WORD_SHARE
        ) {
            val capitalized = words.count { Character.isUpperCase(it.codePointAt(0)) }
            if (capitalized / count >= BIBLIOGRAPHY_CAPITALIZED_SHARE) {
                return Kind.REFERENCES
            }
        }
        return Kind.PROSE
    }

    /** Whether the translation carries protocol or math markup that the source does not. */
    fun carriesInventedMarkup(source: String, translation: String): Boolean {
        if (TranslationInlineMath.carriesMarkers(translation) &&
            !TranslationInlineMath.carriesMarkers(source)
        ) {
            return true
        }
        if (inventedSpecialTokens(source, translation).isNotEmpty()) return true
        if (LATEX_DELIMITERS.any { it in translation && it !in source }) return true
        if (TEX_COMMAND.containsMatchIn(translation) &&
            !TEX_COMMAND.containsMatchIn(source)
        ) {
            return true
        }
        // A single dollar in the source, such as a price, can pair with another in the
        // translation. Any dollar in the source therefore turns this check off.
        if (DOLLAR_PAIR.containsMatchIn(translation) &&
            !DOLLAR_PAIR.containsMatchIn(source) &&
            !source.contains("$")
        ) {
            return true
        }
        return false
    }

    /**
     * Transformer special tokens verbatim in the translation that the source
     * does not carry, in first-occurrence order: `<|endoftext|>`, `<|end|>`,
     * `</tool_call>`. A token the source carries too is not reported.
     */
    fun inventedSpecialTokens(source: String, translation: String): List<String> {
        // Every special token starts with '<', so text without one is skipped without running the
        // regex.
        if ('<' !in translation) return emptyList()
        // `distinct` comes before `filter`, so each token is reported once and in first-occurrence
        // order. The source test is a substring test.
        return SPECIAL_TOKEN_LITERAL.findAll(translation)
            .map { it.value }
            .distinct()
            .filter { it !in source }
            .toList()
    }

    /** Compares the math in the source with the math in the translation. */
    fun mathFidelity(
        source: String,
        translation: String,
    ): TranslationMathFidelity.Comparison = TranslationMathFidelity.compare(source, translation)

    /** The first failed per-block check in the canonical order, or null when all pass. */
    fun rejection(source: String, translation: String): Rejection? = when {
        // The order sets which rejection is reported. A block with invented markup that also
        // stutters reports INVENTED_MARKUP.
        carriesInventedMarkup(source, translation) -> Rejection.INVENTED_MARKUP
        repetition(translation, source) != null -> Rejection.REPETITION
        isEcho(source, translation) -> Rejection.ECHO
        else -> null
    }

    /**
     * Whether the translation gives back the source's letters and digits
     * unchanged, where the source holds a run of Latin prose.
     */
    fun isEcho(source: String, translation: String): Boolean {
        val echo = echoKey(translation)
        // An empty key, for text of punctuation only, is never an echo. The source must also hold
        // an 8-word mostly-lowercase Latin window, so names or numbers returned unchanged do not
        // count.
        return echo.isNotEmpty() &&
            echo == echoKey(source) &&
            hasUntranslatedRun(source, source, false)
    }

    /** Letters and digits only, case and spacing folded: the echo identity. */
    fun echoKey(text: String): String = buildString {
        // NFKC comes first, so full-width letters and ligatures fold to the same key as their
        // plain forms.
        TranslationText.lowercasedPerScalar(
            Normalizer.normalize(text, Normalizer.Form.NFKC),
        ).let { lowered ->
            var index = 0
            while (index < lowered.length) {
                val codePoint = lowered.codePointAt(index)
                index += Character.charCount(codePoint)
                if (TranslationText.isAlphabetic(codePoint) || TranslationText.isNumeric(codePoint)) {
                    appendCodePoint(codePoint)
                }
            }
        }
    }

    /**
     * A stuttering span, shortest period first: the block, and how often it
     * repeats back to back. Repeats the source itself carries do not count.
     */
    fun repetition(translation: String, source: String): Repetition? {
        val tokens = repetitionTokens(translation)
        val total = tokens.size
        // Fewer tokens than REPETITION_RUNS cannot hold that many repeats.
        if (total < REPETITION_RUNS) return null
        // Content tokens of the source, to spare repeats the document itself makes.
        val sourceBlocks = contentTokens(repetitionTokens(source))
        // The period is capped so four repeats still fit. For example, 10 tokens allow periods 1
        // and 2 only.
        for (period in 1..minOf(MAXIMUM_REPETITION_PERIOD, total / REPETITION_RUNS)) {
            var start = 0
            while (start + period * REPETITION_RUNS <= total) {
                var end = start + period
                var times = 1
                while (end + period <= total &&
                    sameBlock(tokens, end, start, period)
                ) {
                    times++
                    end += period
                }
                val block = tokens.subList(start, start + period)
                val content = contentTokens(block)
                // Example: "the cat, the cat, the cat, the cat," is 12 tokens. Period 3 repeats 4
                // times and gives the block "thecat,". A block of punctuation only never counts,
                // and the source must repeat its content tokens fewer times.
                if (times >= REPETITION_RUNS && content.isNotEmpty() && runLength(content, sourceBlocks) < times) {
                    return Repetition(block.joinToString(""), times)
                }
                // After a run the scan jumps past it; with no run it slides by one token.
                start += if (times > 1) times * period else 1
            }
        }
        // The sentence check runs only when no block stutters.
        return repeatedTail(translation, source)
    }

    private fun sameBlock(tokens: List<String>, at: Int, of: Int, period: Int): Boolean {
        for (offset in 0 until period) {
            if (tokens[at + offset] != tokens[of + offset]) return false
        }
        return true
    }

    /** Tokens carrying a letter or digit. */
    fun contentTokens(tokens: List<String>): List<String> = tokens.filter { token ->
        token.codePoints().anyMatch { TranslationText.isAlphabetic(it) || TranslationText.isNumeric(it) }
    }

    /** The final sentence when it repeats the one before it and the source does not end that way. */
    fun repeatedTail(translation: String, source: String): Repetition? {
        val pieces = sentencePieces(translation)
        if (pieces.size < 2) return null
        val last = pieces[pieces.size - 1]
        // Sentences are compared exactly after trimming, so a change of case breaks the match.
        if (last != pieces[pieces.size - 2]) return null
        // Punctuation tokens count towards the eight.
        if (repetitionTokens(last).size < REPEATED_TAIL_TOKENS) return null
        val sourcePieces = sentencePieces(source)
        if (sourcePieces.size >= 2 &&
            sourcePieces[sourcePieces.size - 1] == sourcePieces[sourcePieces.size - 2]
        ) {
            return null
        }
        return Repetition(last, 2)
    }

    private fun sentencePieces(text: String): List<String> {
        val pieces = mutableListOf<String>()
        var start = 0
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            val next = index + Character.charCount(codePoint)
            if (codePoint in SENTENCE_ENDERS) {
                pieces.add(text.substring(start, index))
                start = next
            }
            index = next
        }
        pieces.add(text.substring(start))
        // Enders are dropped and empty pieces removed, so "A. A." gives ["A", "A"] and "!!" adds
        // nothing.
        return pieces.map(TranslationText::trimmed).filter(String::isNotEmpty)
    }

    /**
     * Runs of letters and digits, with every CJK character and every other
     * non-whitespace character a token of its own.
     */
    fun repetitionTokens(text: String): List<String> = buildList {
        val current = StringBuilder()
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            index += Character.charCount(codePoint)
            // `&&` binds tighter than `||`, so this reads as "neither letter nor digit, or CJK".
            // Each CJK character therefore ends the current run and becomes a token of its own,
            // even though it is alphabetic.
            if (
                !TranslationText.isAlphabetic(codePoint) &&
                !TranslationText.isNumeric(codePoint) ||
                isCjk(codePoint)
            ) {
                if (current.isNotEmpty()) {
                    add(current.toString())
                    current.setLength(0)
                }
                // Whitespace splits tokens but is not kept, so blocks join with "".
                if (!TranslationText.isWhiteSpace(codePoint)) add(String(Character.toChars(codePoint)))
            } else {
                current.appendCodePoint(codePoint)
            }
        }
        if (current.isNotEmpty()) add(current.toString())
    }

    /** Whether the script says Chinese, Japanese or Korean: whitespace does not matter. */
    fun isWrittenInCjk(text: String): Boolean {
        // Hangul is not CJK for `isCjk`; Korean reaches the non-Latin script check instead.
        if (cjkShare(text) < CJK_PROSE_SHARE) return false
        // Names alone can reach the share; prose also runs several CJK characters in a row.
        return longestCjkRun(text) >= CJK_PROSE_RUN
    }

    /** [isWrittenInCjk] as a receiver, for callers that import it by name. */
    @JvmName("isWrittenInCjkOf") fun String.isWrittenInCjk(): Boolean = isWrittenInCjk(this)

    /** Whether a dominant alphabet says the source is non-Latin prose. */
    fun isWrittenInNonLatinScript(text: String): Boolean {
        var letters = 0
        var nonLatin = 0
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            index += Character.charCount(codePoint)
            // Only letters count, so digits and punctuation do not dilute the share. `letters > 0`
            // guards the division.
            if (!Character.isLetter(codePoint)) continue
            letters++
            if (codePoint.isNonLatinProseLetter()) nonLatin++
        }
        return letters > 0 && nonLatin.toDouble() / letters >= NON_LATIN_PROSE_SHARE
    }

    private fun Int.isNonLatinProseLetter(): Boolean {
        val script = scriptOf(this) ?: return false
        return script in NON_LATIN_PROSE_SCRIPTS
    }

    /** The share of non-whitespace characters that are CJK glyphs or kana. */
    fun cjkShare(text: String): Double {
        var characters = 0
        var cjk = 0
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            index += Character.charCount(codePoint)
            if (TranslationText.isWhiteSpace(codePoint)) continue
            characters++
            if (isCjk(codePoint)) cjk++
        }
        return if (characters == 0) 0.0 else cjk.toDouble() / characters
    }

    /** The longest unbroken run of CJK glyphs in a text. */
    fun longestCjkRun(text: String): Int {
        var current = 0
        var longest = 0
        var index = 0
        while (index < text.length) {
            val codePoint = text.codePointAt(index)
            index += Character.charCount(codePoint)
            // Any non-CJK code point, whitespace included, breaks the run.
            if (isCjk(codePoint)) current++ else current = 0
            longest = maxOf(longest, current)
        }
        return longest
    }

    data class Repetition(val block: String, val times: Int)

    /** The longest back-to-back run of the block somewhere in the tokens. */
    fun runLength(block: List<String>, tokens: List<String>): Int {
        /**
         * An empty block returns 0 here; otherwise the scan would never advance.
         */
        if (block.isEmpty() || tokens.size < block.size) return 0
        var best = 0
        var start = 0
        while (start + block.size <= tokens.size) {
            var run = 0
            var at = start
            while (at + block.size <= tokens.size && tokens.subList(at, at + block.size) == block) {
                run++
                at += block.size
            }
            best = maxOf(best, run)
            // A longer run can begin inside an earlier match, so the scan moves on by one token.
            start += 1
        }
        return best
    }

    /**
     * Whether the output holds a window of Latin words, mostly starting in
     * lowercase, left untranslated. For a Latin target only windows copied
     * from the source count.
     */
    fun hasUntranslatedRun(
        source: String,
        output: String,
        latinTarget: Boolean,
    ): Boolean {
        val sourceWindows = HashSet<String>()
        if (latinTarget) {
            latinRuns(source).forEach { run ->
                if (run.size >= UNTRANSLATED_RUN_WORDS) {
                    for (start in 0..run.size - UNTRANSLATED_RUN_WORDS) {
                        sourceWindows.add(
                            run.subList(start, start + UNTRANSLATED_RUN_WORDS)
                                .joinToString(" ") { it.lowercase() },
                        )
                    }
                }
            }
        }
        // A window passes when at least 4 of its 8 words start with 'a' to 'z'. When `latinTarget`
        // is false, any such window counts, copied or not.
        return latinRuns(output).any { run ->
            if (run.size < UNTRANSLATED_RUN_WORDS) return@any false
            (0..run.size - UNTRANSLATED_RUN_WORDS).any { start ->
                val window = run.subList(start, start + UNTRANSLATED_RUN_WORDS)
                (!latinTarget || window.joinToString(" ") { it.lowercase() } in sourceWindows) &&
                    window.count { it[0] in 'a'..'z' }.toDouble() /
                    UNTRANSLATED_RUN_WORDS >= UNTRANSLATED_RUN_LOWERCASE_SHARE
            }
        }
    }

    /** Runs of Latin words of two or more letters, joined only by whitespace and commas. */
    fun latinRuns(text: String): List<List<String>> = buildList {
        var run = mutableListOf<String>()
        val word = StringBuilder()
        // `lineStart` is true while only spaces, commas or other whitespace have come since the
        // last word. For "the cat, sat. on mat" this gives [the, cat, sat] and [on, mat], because
        // the period breaks the run.
        var lineStart = true

        fun endRun() {
            if (run.isNotEmpty()) add(run)
            run = mutableListOf()
        }

        fun endWord() {
            if (word.isNotEmpty()) {
                // A word of one letter ends the run and starts none, so a lone "a" splits a
                // sentence into two runs.
                if (word.length >= UNTRANSLATED_RUN_MINIMUM_WORD && lineStart) {
                    run.add(word.toString())
                } else {
                    endRun()
                    if (word.length >= UNTRANSLATED_RUN_MINIMUM_WORD) {
                        run = mutableListOf(word.toString())
                    }
                }
                word.setLength(0)
                lineStart = true
            }
        }

        for (grapheme in TranslationText.graphemes(text)) {
            // Only single-char ASCII letters build words; an accented letter or a combining
            // sequence ends the word.
            val latinCharacter = grapheme.length == 1 &&
                (grapheme[0] in 'A'..'Z' || grapheme[0] in 'a'..'z')
            when {
                latinCharacter -> word.append(grapheme[0])
                // An apostrophe or hyphen after letters stays in the word.
                word.isNotEmpty() &&
                    grapheme.length == 1 &&
                    (grapheme[0] == '\'' || grapheme[0] == '-') -> {
                    // An apostrophe or hyphen with no letters before it ends the word instead and
                    // breaks the run.
                    word.append(grapheme[0])
                }
                else -> {
                    endWord()
                    val whitespace = grapheme.codePointAt(0).let(TranslationText::isWhiteSpace)
                    if (grapheme != " " && grapheme != "," && !whitespace) lineStart = false
                }
            }
        }
        // The final word and run are flushed here; text without a trailing separator would lose
        // them otherwise.
        endWord()
        endRun()
    }

    private fun codePoints(fileName: String): Set<Int> =
        TranslationChecks::class.java.getResourceAsStream("/translation/$fileName")?.reader()?.use { reader ->
            reader.readText().trim().codePoints().toArray().toHashSet()
        } ?: throw IllegalArgumentException("$fileName is missing from resources")

    /**
     * The file is read on first use, so a missing resource throws then, not when the object loads.
     */
    val chineseOnlyHanzi: Set<Int> by lazy { codePoints("chinese-only-hanzi-v1.txt") }

    fun chineseCharacters(text: String): Boolean =
        text.codePoints().anyMatch { it in chineseOnlyHanzi }

    val traditionalOnlyHanzi: Set<Int> by lazy { codePoints("traditional-only-hanzi-v1.txt") }
    val simplifiedOnlyHanzi: Set<Int> by lazy { codePoints("simplified-only-hanzi-v1.txt") }

    /** The Hanzi a target's Chinese variant must not use; none when it has no such restriction. */
    fun forbiddenHanzi(kind: TranslationTargetLanguage.ForbiddenHanzi?): Set<Int> = when (kind) {
        null -> emptySet()
        TranslationTargetLanguage.ForbiddenHanzi.CHINESE_ONLY -> chineseOnlyHanzi
        TranslationTargetLanguage.ForbiddenHanzi.TRADITIONAL_ONLY -> traditionalOnlyHanzi
        TranslationTargetLanguage.ForbiddenHanzi.SIMPLIFIED_ONLY -> simplifiedOnlyHanzi
    }

    enum class Kind {
        PROSE,
        REFERENCES,
        DATA,
        ;

        /**
         * Gives "prose", "references" or "data".
         */
        val wire: String get() = name.lowercase()
    }

    enum class Rejection {
        INVENTED_MARKUP,
        REPETITION,
        ECHO,
    }

    private val SENTENCE_ENDERS =
        ".!?。．！？".codePoints().toArray().toSet()

    /** Scripts by code-point range; the first script with a range holding a code point names it. */
    private val scriptRanges: List<Pair<String, List<IntRange>>> = listOf(
        "han" to listOf(
            0x3400..0x4DBF,
            0x4E00..0x9FFF,
            0xF900..0xFAFF,
        ),
        "kana" to listOf(
            0x3040..0x30FF,
            0x31F0..0x31FF,
            0xFF66..0xFF9D,
        ),
        "hangul" to listOf(
            0x1100..0x11FF,
            0x3130..0x318F,
            0xA960..0xA97F,
            0xAC00..0xD7FF,
        ),
        "arabic" to listOf(
            0x0600..0x06FF,
            0x0750..0x077F,
            0x08A0..0x08FF,
            0xFB50..0xFDFF,
            0xFE70..0xFEFF,
        ),
        "devanagari" to listOf(
            0x0900..0x097F,
            0xA8E0..0xA8FF,
        ),
        "cyrillic" to listOf(
            0x0400..0x052F,
            0x2DE0..0x2DFF,
            0xA640..0xA69F,
        ),
        "hebrew" to listOf(0x0590..0x05FF),
        "thai" to listOf(0x0E00..0x0E7F),
        // CJK symbols and punctuation, and the full-width forms.
        "cjkPunctuation" to listOf(
            0x3000..0x303F,
            0xFF01..0xFF60,
        ),
    )

    // Below the lowest range no script matches, so such code points skip the table walk.
    private val lowestScriptCodePoint = scriptRanges.flatMap { it.second }.minOf { it.first }

    /** Transformer special tokens such as `<|endoftext|>`, and tool-call or think tags. */
    private val SPECIAL_TOKEN_LITERAL = Regex("""<\|[^\t\n\f\r\p{Z}|<>]{1,40}\|>|</?(?:tool_call|tool_response|think)>""")
    private val LATEX_DELIMITERS = listOf("\\(", "\\)", "\\[", "\\]")
    private val TEX_COMMAND = Regex("""\\[A-Za-z]{2,}""")
    private val DOLLAR_PAIR = Regex("""\$[^$\n]{1,120}\$""")
    /**
     * The boundary pieces are `const`, so they are inlined at compile time and usable here though
     * declared further down; a plain `val` there would still be null while this initializer runs.
     */
    private val REFERENCE_MARKERS = Regex(
        """doi|PMID|et al\.|$NOT_AFTER_WORD_CHAR(?:19|20)\p{Nd}{2}[a-z]?$WHITESPACE_CLASS*[;,.)]|\p{Nd}+$WHITESPACE_CLASS*\(\p{Nd}+\)$WHITESPACE_CLASS*:$WHITESPACE_CLASS*\p{Nd}+|${NOT_AFTER_WORD_CHAR}pp?\.$WHITESPACE_CLASS*\p{Nd}|$NOT_AFTER_WORD_CHAR[A-Z][a-z]+ [A-Z]{1,3}[,.]|$NOT_AFTER_WORD_CHAR[A-Z]\. ?[A-Z]\.|$NOT_AFTER_WORD_CHAR\p{Nd}{1,3}\.$WHITESPACE_CLASS+(?=\p{Nd}{1,3}\.)""",
    )
    private val REFERENCE_URL_MARKERS =
        Regex("""https?://|${NOT_AFTER_WORD_CHAR}www\.|${NOT_AFTER_WORD_CHAR}Retrieved$NOT_BEFORE_WORD_CHAR""")
    private val bibliographyYear = Regex(
        """$NOT_AFTER_WORD_CHAR(?:19|20)\p{Nd}{2}[a-z]?$NOT_BEFORE_WORD_CHAR""",
    )
    private val parentheticalCitations = Regex("""\((?=[^()]*[a-z]{2})[^()]*$NOT_AFTER_WORD_CHAR(?:19|20)\p{Nd}{2}[a-z]?[^()]*\)""")

    /** Whitespace: tab, line feed, form feed, carriage return and Unicode separators. */
    private const val WHITESPACE_CLASS = """[\t\n\f\r\p{Z}]"""

    /** A word character: letters, letter numbers, marks, digits, connectors and the zero-width (non-)joiners. */
    private const val WORD_CHAR_CLASS =
        """[\p{L}\p{Nl}\p{M}\p{Nd}\p{Pc}\u200C\u200D]"""

    /** Reference markers per word from which a block reads as references. */
    private const val REFERENCE_MARKER_DENSITY = 0.15

    /** How many reference markers a URL marker counts for. */
    private const val REFERENCE_URL_MARKER_WEIGHT = 2

    /** Not followed by a word character. */
    private const val NOT_BEFORE_WORD_CHAR = "(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\u200C\\u200D])"

    /** Not preceded by a word character. */
    private const val NOT_AFTER_WORD_CHAR =
        """(?<![\p{L}\p{Nl}\p{M}\p{Nd}\p{Pc}\u200C\u200D])"""

    /** At least this many bibliography years bring the class into play. */
    private const val BIBLIOGRAPHY_YEARS = 3

    /** Fewest years per word for a reference list. */
    private const val BIBLIOGRAPHY_YEAR_DENSITY = 0.025

    /** Highest share of function or prose words a reference list may carry. */
    private const val BIBLIOGRAPHY_FUNCTION_WORD_SHARE = 0.27

    /** Below this share of function or prose words a block reads as data. */
    private const val DATA_FUNCTION_WORD_SHARE = 0.1

    // Blocks with fewer words are taken as prose.
    private const val MINIMUM_TOKENS_TO_JUDGE = 20
    private val functionWords: Set<String> get() = DocumentFigureRegions.FUNCTION_WORDS

    /** Fewest capitalised words per word for a reference list. */
    private const val BIBLIOGRAPHY_CAPITALIZED_SHARE = 0.3

    /** Share of CJK among non-whitespace characters at which a block reads as CJK prose. */
    const val CJK_PROSE_SHARE = 0.5

    /** Fewest CJK characters in a row that CJK prose must show. */
    const val CJK_PROSE_RUN = 4

    /** At least this share of letters in the alphabets below says the source is non-Latin prose. */
    const val NON_LATIN_PROSE_SHARE = 0.5

    /** Alphabets whose dominance means prose. */
    val NON_LATIN_PROSE_SCRIPTS: Set<String> =
        setOf("cyrillic", "hebrew", "arabic", "devanagari", "thai", "hangul")

    /** Words in a window of untranslated Latin prose. */
    const val UNTRANSLATED_RUN_WORDS = 8

    /** Share of words starting in lowercase that makes a Latin window prose. */
    const val UNTRANSLATED_RUN_LOWERCASE_SHARE = 0.5

    /** Shortest glossary term. */
    const val MINIMUM_GLOSSARY_TERM_LENGTH = 3

    /** Shortest Latin word that joins a run. */
    const val UNTRANSLATED_RUN_MINIMUM_WORD = 2

    /** The script whose range holds the code point, or null. */
    fun scriptOf(codePoint: Int): String? {
        if (codePoint < lowestScriptCodePoint) return null
        // The ranges do not overlap, so list order does not change the result; only the walk
        // length does.
        return scriptRanges.firstOrNull { (_, ranges) -> ranges.any { codePoint in it } }?.first
    }

    /** The scripts a target language writes in. Latin owns none; Korean also takes Han. */
    fun ownScripts(script: TranslationTargetLanguage.Script): Set<String> = when (script) {
        TranslationTargetLanguage.Script.JPAN ->
            setOf("han", "kana", "cjkPunctuation")
        TranslationTargetLanguage.Script.HANS,
        TranslationTargetLanguage.Script.HANT,
        -> setOf("han", "cjkPunctuation")
        TranslationTargetLanguage.Script.HANG -> setOf("hangul", "han", "cjkPunctuation")
        // With no owned scripts, every tabled script leaks for a Latin target unless the source
        // carries that code point.
        TranslationTargetLanguage.Script.LATN -> emptySet()
        TranslationTargetLanguage.Script.CYRL -> setOf("cyrillic")
        TranslationTargetLanguage.Script.ARAB -> setOf("arabic")
        TranslationTargetLanguage.Script.DEVA -> setOf("devanagari")
        TranslationTargetLanguage.Script.THAI -> setOf("thai")
    }

    /** The scripts whose ranges a text touches. */
    fun scriptsIn(text: String): Set<String> =
        text.codePoints().toArray().asList().mapNotNull(::scriptOf).toSet()

    /**
     * The code points a translation writes in scripts its target does not own
     * and the source does not carry, each once, in first-occurrence order.
     */
    fun scriptLeaks(
        text: String,
        script: TranslationTargetLanguage.Script,
        source: String? = null,
    ): List<Int> {
        val allowed = ownScripts(script)
        // A null source allows nothing extra.
        val sourceCodePoints = source?.codePoints()?.toArray()?.toHashSet().orEmpty()
        val seen = hashSetOf<Int>()
        return buildList {
            var index = 0
            while (index < text.length) {
                val codePoint = text.codePointAt(index)
                index += Character.charCount(codePoint)
                val writingSystem = scriptOf(codePoint) ?: continue
                // `seen.add` is true only on first sight, so each code point is listed once.
                if (writingSystem !in allowed && codePoint !in sourceCodePoints && seen.add(codePoint)) {
                    add(codePoint)
                }
            }
        }
    }

    /**
     * Whether a code point is barred for the target: a Hanzi its variant
     * forbids, or a script neither the target nor the source uses.
     */
    fun isForbidden(
        codePoint: Int,
        language: TranslationTargetLanguage,
        sourceScripts: Set<String>,
    ): Boolean {
        // The variant's ban is checked first, so a forbidden Hanzi is barred even when the source
        // writes it.
        if (codePoint in forbiddenHanzi(language.forbiddenHanzi)) return true
        // Code points outside the table, such as Latin letters and digits, are never barred by
        // script.
        val writingSystem = scriptOf(codePoint) ?: return false
        return writingSystem !in ownScripts(language.script) && writingSystem !in sourceScripts
    }

    /**
     * This covers kana and Han, including the supplementary ideograph planes. It excludes hangul,
     * half-width kana and CJK punctuation.
     */
    private fun isCjk(cp: Int): Boolean =
        cp in 0x3040..0x30FF || cp in 0x3400..0x4DBF || cp in 0x4E00..0x9FFF ||
            cp in 0xF900..0xFAFF || cp in 0x20000..0x2FFFF
}
