package com.bradania.zotero.translation

import com.bradania.zotero.reading.DocumentStructureEstimator
import com.bradania.zotero.reading.FootnoteMarker
import com.bradania.zotero.reading.HyphenVocabulary
import com.bradania.zotero.reading.InlineScriptRules
import com.bradania.zotero.reading.LineJoiner
import com.bradania.zotero.reading.ReadingScripts
import com.bradania.zotero.translation.TranslationChecks.isWrittenInCjk
import com.bradania.zotero.translation.TranslationText.count
import com.bradania.zotero.translation.TranslationText.graphemes
import com.bradania.zotero.translation.TranslationText.isNumeric
import com.bradania.zotero.translation.TranslationText.isWhiteSpace
import com.bradania.zotero.translation.TranslationText.isWhitespaceOrNewline
import com.bradania.zotero.translation.TranslationText.lowercasedPerScalar
import com.bradania.zotero.translation.TranslationText.trimmed
import com.bradania.zotero.translation.TranslationText.trimmedSpaces
import com.bradania.zotero.translation.TranslationText.words

/** Builds stable paragraph-sized units from the document's adjacent text blocks. */
object ReadingTranslationUnits {
    /**
     * This minimum applies to paragraph chains and captions. Headings use their own, lower
     * minimum.
     */
    const val MINIMUM_CHARACTERS = 12

    const val ROW_SUFFIX = "#tr"

    /** A short unit is a running head when it recurs on at least this many distinct pages. */
    const val RUNNING_HEAD_PAGES = 3

    /** A running head is a handful of words; longer text is never treated as one. */
    const val RUNNING_HEAD_WORDS = 12

    /**
     * Candidates must pass both this length cap and the word cap.
     */
    private const val RUNNING_HEAD_CHARACTERS = 192

    /** Below this a "heading" is a stray token, not a section title. */
    const val HEADING_MINIMUM_CHARACTERS = 4

    /** The row id under which a unit's translation is shown. */
    fun rowID(unitID: String): String = unitID + ROW_SUFFIX

    /** The unit id a translation row belongs to, or null for any other row. */
    fun unitID(rowID: String): String? =
        if (rowID.endsWith(ROW_SUFFIX)) rowID.dropLast(ROW_SUFFIX.length) else null

    /**
     * A block's place in joined text: where it starts there, its length there, and where that text
     * starts in the block's raw text.
     */
    data class Piece(
        val blockID: String,
        val location: Int,
        val length: Int,
        val blockOffset: Int,
    ) {
        /** Joined-text offset for a source-text offset that lies inside this piece. */
        fun joinedOffset(raw: Int): Int? {
            // Offsets in the raw text's trimmed-away lead have no joined position. With location
            // 10, length 5 and blockOffset 2, raw 4 maps to 12 and raw 7 to null, since 15 is not
            // below 15.
            if (raw < blockOffset) return null
            val joined = location + (raw - blockOffset)
            return joined.takeIf { it < location + length }
        }

        /** Source-text offset for a joined-text offset that lies inside this piece. */
        fun blockTextOffset(offset: Int): Int? =
            (blockOffset + (offset - location)).takeIf {
                offset in location until (location + length)
            }
    }

    /** A paragraph chain with the source offset of every block inside it. */
    data class Joined(val text: String, val pieces: List<Piece>)

    /** Joins a chain of paragraph blocks back into the flowed string it was split from. */
    fun joined(texts: List<Pair<String, String?>>, seams: Seams): Joined {
        val output = StringBuilder()
        val pieces = ArrayList<Piece>()
        var previous: String? = null
        for ((blockID, raw) in texts) {
            // Null or blank blocks are skipped, so the next seam is judged against the last
            // non-empty text.
            val cleaned = raw?.trimmed() ?: continue
            if (cleaned.isEmpty()) continue
            if (previous != null) {
                val before = output.length
                join(output, seams.seam(previous, cleaned), previous)
                // Positive only when the seam removed a hyphen. A separator makes it negative and
                // leaves the previous piece alone.
                val dropped = before - output.length
                if (dropped > 0) {
                    // A hyphen dropped at the seam shortens the previous piece.
                    val last = pieces.last()
                    pieces[pieces.size - 1] = last.copy(length = last.length - dropped)
                }
            }
            // The piece starts at the current end of the output, after any seam, and its block
            // offset is where the trimmed text begins inside the raw text.
            pieces += Piece(blockID, output.length, cleaned.length, raw.indexOf(cleaned))
            output.append(cleaned)
            previous = cleaned
        }
        return Joined(output.toString(), pieces)
    }

    /** Applies a line boundary between the text written so far and the next piece. */
    private fun join(output: StringBuilder, seam: LineJoiner.Boundary, previous: String) {
        when (seam) {
            is LineJoiner.Boundary.Separator -> output.append(seam.text)
            LineJoiner.Boundary.KeepHyphen -> { /* No gap, real hyphen: already in place. */ }
            LineJoiner.Boundary.DropHyphen -> {
                // Nothing was written yet, so there is no hyphen to remove.
                if (output.isEmpty()) return
                // Only remove the hyphen if the output still ends with the previous text's last character.
                if (output.last() != previous.last()) return
                output.setLength(output.length - 1)
            }
        }
    }

    /** The units that are sent for translation. */
    fun units(items: List<TranslationSourceBlock>): List<ReadingTranslationUnit> = sieve(items).units

    /**
     * Every unit and what became of it: [Sieve.units] is what is translated,
     * [Sieve.leftOut] is what was turned away, with the reason.
     */
    fun sieve(items: List<TranslationSourceBlock>): Sieve {
        val prose = paragraphUnits(items) + headingUnits(items)
        // A running head is found across the whole document and then left out
        // like any other exclusion.
        val headings = runningHeadIDs(prose, items)
        val translatable = ArrayList<ReadingTranslationUnit>()
        val excluded = ArrayList<Pair<ReadingTranslationUnit, LeftOut>>()
        for (unit in prose) {
            val reason = when {
                // Running heads are checked before the cached verdict, so they never reach the
                // cache.
                unit.id in headings -> LeftOut.RunningHead

                else -> UnitKinds.leftOut(unit)
            }
            if (reason == null) translatable += unit else excluded += unit to reason
        }
        val captions = captionUnits(items)
        // Units are ordered by the first block they cover.
        val position = HashMap<String, Int>(items.size)
        // With duplicate block ids, the first position wins.
        items.forEachIndexed { index, block -> position.putIfAbsent(block.id, index) }
        return Sieve(
            (translatable + captions).sortedBy {
                // A unit whose first block is not among the items sorts to the front. The sort is
                // stable, so ties keep paragraphs, then headings, then captions.
                position[it.blockIDs.firstOrNull()] ?: 0
            },
            excluded,
        )
    }

    /**
     * A section heading as a unit of its own. It needs at least one word with a
     * letter, and its `maskedText` stays null.
     */
    fun headingUnits(items: List<TranslationSourceBlock>): List<ReadingTranslationUnit> =
        items.mapNotNull { block ->
            if (block.type != "heading") return@mapNotNull null
            val text = block.text?.trimmed().orEmpty()
            if (text.count() < HEADING_MINIMUM_CHARACTERS) return@mapNotNull null
            val words = text.words()
            // Digits or symbols alone do not make a heading.
            if (words.isEmpty() || words.none { word -> word.any { it.isLetter() } }) {
                return@mapNotNull null
            }
            ReadingTranslationUnit(block.id, listOf(block.id), text)
        }

    /** Figure and table captions as units of their own. */
    fun captionUnits(items: List<TranslationSourceBlock>): List<ReadingTranslationUnit> =
        items.mapNotNull { block ->
            if (block.type != "figure" && block.type != "table") return@mapNotNull null
            // A float without a caption has nothing to translate.
            if (block.isCaptionlessFloat()) return@mapNotNull null
            val caption = block.captionText?.trimmed().orEmpty()
            if (caption.count() < MINIMUM_CHARACTERS) return@mapNotNull null
            ReadingTranslationUnit(block.id, listOf(block.id), caption, raisedMarks = raisedMarks(listOf(block)))
        }

    /** The note marks a chain carries: superscript reference numerals. */
    fun raisedMarks(chain: List<TranslationSourceBlock>): List<String> =
        chain.flatMap { block ->
            val isCaption = block.type == "figure" || block.type == "table"
            val raw = when {
                isCaption -> block.captionText
                else -> block.text
            } ?: return@flatMap emptyList()
            val scripts = if (isCaption) block.captionScripts else block.scripts
            // Caption positions never come with inline math.
            ReadingScripts.usable(scripts, raw.length, if (isCaption) emptyList() else block.inlineMath)
                .mapNotNull { run ->
                    if (!run.superscript) return@mapNotNull null
                    // A mark is attached to the text before it, not preceded by a space.
                    if (run.start == 0 || raw[run.start - 1].isWhitespaceOrNewline) {
                        return@mapNotNull null
                    }
                    val text = raw.substring(run.start, run.end).trimmedSpaces()
                    // Only runs containing a digit count as reference numerals.
                    if (text.none(Char::isDigit)) return@mapNotNull null
                    val blockRun = InlineScriptRules.BlockRun(
                        run.start,
                        run.length,
                        InlineScriptRules.Kind.SUPERSCRIPT,
                    )
                    if (FootnoteMarker.isMarker(blockRun, raw)) text else null
                }
        }

    /**
     * Running heads: short page furniture repeated across pages. Units whose
     * normalized text appears on at least [RUNNING_HEAD_PAGES] distinct pages
     * are returned by id.
     */
    fun runningHeadIDs(
        units: List<ReadingTranslationUnit>,
        blocks: List<TranslationSourceBlock>,
    ): Set<String> {
        val heads = units.filter {
            it.text.length <= RUNNING_HEAD_CHARACTERS &&
                it.text.words().size <= RUNNING_HEAD_WORDS
        }
        // Each unit adds at most one page, so fewer candidates than the page threshold can never
        // qualify.
        if (heads.size < RUNNING_HEAD_PAGES) return emptySet()

        val pageOf = HashMap<String, Int>()
        for (block in blocks) {
            // Only paragraph and heading blocks give a page. A unit starting on any other block is
            // skipped below.
            if (block.type != "paragraph" && block.type != "heading") continue
            block.sourcePage?.let { pageOf[block.id] = it }
        }
        val pages = LinkedHashMap<String, MutableSet<Int>>()
        val members = LinkedHashMap<String, MutableList<String>>()
        for (unit in heads) {
            // A unit's page is the page of its first block.
            val page = unit.blockIDs.firstOrNull()?.let { pageOf[it] } ?: continue
            val key = runningHeadKey(unit.text)
            pages.getOrPut(key) { HashSet() }.add(page)
            members.getOrPut(key) { ArrayList() }.add(unit.id)
        }
        val excluded = HashSet<String>()
        for ((key, distinctPages) in pages) {
            // Every unit sharing the key is left out, even several on the same page.
            if (distinctPages.size >= RUNNING_HEAD_PAGES) excluded += members[key].orEmpty()
        }
        return excluded
    }

    /** Casefolded and digit-collapsed, so the page numbers in the furniture match. */
    fun runningHeadKey(text: String): String {
        val key = StringBuilder()
        var needsSpace = false
        var lastWasDigit = false
        // Only the first scalar of each grapheme decides whether it is a space or a digit. For
        // example, "Page 12 (3)" becomes "page # (#)". Leading and trailing spaces vanish and
        // space runs collapse to one. A space ends a digit run, so "1 2" gives "# #".
        for (grapheme in text.lowercasedPerScalar().graphemes()) {
            val scalar = grapheme.codePointAt(0)
            when {
                scalar.isWhiteSpace -> {
                    needsSpace = key.isNotEmpty()
                    lastWasDigit = false
                    continue
                }

                else -> Unit
            }
            if (needsSpace) {
                key.append(' ')
                needsSpace = false
            }
            // "(2)", "(3)" and "(12)" are one furniture, walked page by page.
            if (scalar.isNumeric) {
                if (!lastWasDigit) key.append('#')
                lastWasDigit = true
                continue
            }
            lastWasDigit = false
            key.append(grapheme)
        }
        return key.toString()
    }

    /**
     * Rejects what is drawn rather than written, where every symbol is an
     * operator a word-tokenizer would take for English:
     *
     * - `λ = −b + √(b²−4ac)`
     * - `P(A|B)`
     * - `φ ≈ 1 + u − ½u²`
     */
    fun isEquationFragment(unit: ReadingTranslationUnit): Boolean {
        val source = unit.text
        // CJK text is never treated as a formula.
        if (source.isWrittenInCjk()) return false
        return TranslationMathFidelity.isEquationFragment(unit.maskedText)
    }

    /** Texts every block may contribute to the hyphenation lexicon. */
    fun lexiconTexts(items: List<TranslationSourceBlock>): List<String> =
        items.mapNotNull { block ->
            val text = when (block.type) {
                "paragraph", "heading", "reference" -> block.text
                // A float contributes its caption, if it has one.
                "figure", "table" -> when {
                    block.isCaptionlessFloat() -> null
                    else -> block.captionText
                }

                else -> null
            }?.trimmed()
            // A text that trims to nothing contributes no line.
            text?.takeIf(String::isNotEmpty)
        }

    fun paragraphUnits(items: List<TranslationSourceBlock>): List<ReadingTranslationUnit> {
        val seams = Seams(items)
        return buildList {
            var index = 0
            while (index < items.size) {
                val first = items[index]
                if (first.type != "paragraph") {
                    index += 1
                    continue
                }

                val chain = mutableListOf(first)
                // The chain grows only across paragraph blocks that continue, and the index is
                // left on its last member.
                while (chain.last().continuesIntoNext && index + 1 < items.size && items[index + 1].type == "paragraph") {
                    index += 1
                    chain += items[index]
                }

                val text = chainText(chain, seams)
                // A chain below the minimum is dropped whole, and its blocks belong to no unit.
                if (text.count() >= MINIMUM_CHARACTERS) {
                    val masked = maskedChainText(chain, seams)
                    add(
                        ReadingTranslationUnit(
                            id = first.id,
                            blockIDs = chain.map(TranslationSourceBlock::id),
                            text = text,
                            maskedText = masked.text,
                            mathMasks = masked.masks,
                            raisedMarks = raisedMarks(chain),
                        ),
                    )
                }
                // This step moves past the chain's last block.
                index += 1
            }
        }
    }

    /** The chain's texts joined across their line seams. */
    private fun chainText(chain: List<TranslationSourceBlock>, seams: Seams): String =
        joined(chain.map { it.id to it.text }, seams).text

    /** The chain's text with its inline math masked, joined the same way as [chainText]. */
    fun maskedChainText(chain: List<TranslationSourceBlock>, seams: Seams): TranslationInlineMath.MaskedText {
        val total = chain.sumOf { it.inlineMath.size }
        // Without inline math, or with more than 20 expressions, the text stays unmasked.
        if (total == 0 || total > 20) return TranslationInlineMath.MaskedText(chainText(chain, seams), emptyList())
        val masks = mutableListOf<TranslationInlineMath.Mask>()
        val output = StringBuilder()
        var previous: String? = null
        for (block in chain) {
            val raw = block.text ?: continue
            // Mask numbering starts after the masks already collected, so numbers stay distinct
            // across the chain's blocks.
            val masked = TranslationInlineMath.mask(raw, block.inlineMath, masks.size + 1)
            masks += masked.masks
            val cleaned = masked.text.trimmed()
            // A block that masks down to nothing adds no seam and does not become the previous
            // text.
            if (cleaned.isEmpty()) continue
            val original = raw.trimmed()
            // The seam is judged on the unmasked trimmed text, so the join matches chainText. A
            // dropped hyphen is only removed if the masked output still ends in the original's
            // last character.
            previous?.let { join(output, seams.seam(it, original), it) }
            output.append(cleaned)
            previous = original
        }
        return TranslationInlineMath.MaskedText(output.toString(), masks)
    }

    /**
     * Drops stored translations of masked units that carry no origin and no
     * longer carry the unit's formulas, unless the store was saved under
     * version 39.
     */
    fun droppingTextsMadeForOtherMasks(
        stored: ParagraphTranslationStore.Contents,
        units: List<ReadingTranslationUnit>,
    ): ParagraphTranslationStore.Contents {
        // Stores saved under 39 keep all their entries.
        if (stored.savedUnderAst != 39) {
            val stale = units.filter { unit ->
                val text = stored.entries[unit.id]
                text != null && unit.isMasked && stored.origins[unit.id] == null &&
                    !TranslationPaintMath.carriesFormulas(unit.mathMasks, text)
            }.mapTo(HashSet()) { it.id }
            if (stale.isNotEmpty()) {
                // Origins need no change, because a stale id has none.
                return stored.copy(
                    entries = stored.entries - stale,
                    sources = stored.sources - stale,
                    stops = stored.stops - stale,
                )
            }
        }
        return stored
    }

    /** Decides how two neighbouring texts of a paragraph chain are joined. */
    class Seams(private val lexicon: () -> List<String>) {
        constructor(items: List<TranslationSourceBlock>) : this({ lexiconTexts(items) })

        /**
         * Seams without a line-break hyphen use an empty vocabulary, so they never force the
         * lexicon to be built.
         */
        private val plain = LineJoiner(HyphenVocabulary.EMPTY)

        /**
         * With no lazy locking, a Seams instance must stay on one thread. The lexicon is only
         * built on the first seam that ends in a line-break hyphen.
         */
        private val vocabulary by lazy(LazyThreadSafetyMode.NONE) {
            val builder = HyphenVocabulary.Builder()
            builder.addLines(lexicon())
            builder.build()
        }

        private val paper by lazy(LazyThreadSafetyMode.NONE) { LineJoiner(vocabulary) }

        fun seam(before: String, after: String): LineJoiner.Boundary {
            if (!LineJoiner.endsInLineBreakHyphen(before)) {
                return plain.lineBoundary(before, after)
            }
            val boundary = paper.lineBoundary(before, after)
            // A dropped hyphen (other than a soft hyphen) becomes a separator when
            // the joined word is unknown but the part after the break is a word.
            if (boundary == LineJoiner.Boundary.DropHyphen && before.last() != '\u00ad') {
                // The final character dropped here is the break hyphen.
                val head = HyphenVocabulary.wordKey(HyphenVocabulary.lastUnit(LineJoiner.lastToken(before).dropLast(1)))
                val tail = HyphenVocabulary.wordKey(HyphenVocabulary.firstUnit(LineJoiner.firstToken(after)))
                if (!vocabulary.writes(head + tail) && vocabulary.writes(tail)) {
                    return LineJoiner.Boundary.Separator(DocumentStructureEstimator.joinSeparator(before, after))
                }
            }
            return boundary
        }
    }

    /** Caches each unit's verdict by its text and masked text. */
    private object UnitKinds {
        private object Translated

        /**
         * The Translated sentinel marks a cached kept verdict, so it is not confused with a
         * missing entry.
         */
        private val verdicts = HashMap<Pair<String, String?>, Any>()

        /**
         * The object is shared by every caller, so cache access is serialised.
         */
        @Synchronized
        fun leftOut(unit: ReadingTranslationUnit): LeftOut? {
            val key = Pair(unit.text, unit.maskedText)
            verdicts[key]?.let { return it as? LeftOut }
            // The cache is emptied wholesale rather than evicted entry by entry, which keeps it at
            // about 4096 verdicts.
            if (verdicts.size > 4096) verdicts.clear()
            val kind = TranslationChecks.sourceKind(unit.text)
            val verdict = when {
                kind != TranslationChecks.Kind.PROSE -> LeftOut.NotProse(kind)
                ReadingTranslationUnits.isEquationFragment(unit) -> LeftOut.EquationFragment
                else -> Translated
            }
            verdicts[key] = verdict
            return verdict as? LeftOut
        }
    }

    /** The units the sieve kept, and those it did not, with the reason. */
    class Sieve(val units: List<ReadingTranslationUnit>, val leftOut: List<Pair<ReadingTranslationUnit, LeftOut>>)

    /** Why a unit is not translated. */
    sealed interface LeftOut {
        /** Source text that is not prose. */
        data class NotProse(val kind: TranslationChecks.Kind) : LeftOut

        /** A formula fragment. */
        data object EquationFragment : LeftOut

        /** Page furniture repeated across pages. */
        data object RunningHead : LeftOut
    }
}
