package com.bradania.zotero.reading.guide

import com.bradania.zotero.ai.PaperCard
import com.bradania.zotero.ai.PaperCardBuilder
import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.ai.PaperCardPassage
import com.bradania.zotero.export.SectionExtractor
import java.util.Locale
import kotlin.math.abs

/**
 * The grounding verdicts behind the reading guide's checklist.
 *
 * Two marks of attention can be earned:
 *
 *  - [ReadingGuide.CheckLevel.PARAGRAPH] — the passage shown beside the question is one the
 *    card cited for it.
 *  - [ReadingGuide.CheckLevel.SECTION] — the passage sits in a section where the question's
 *    answer usually lives.
 *
 * When there is no basis to judge, the verdict is [Verdict.CannotTell].
 */
object ReadingGuideCheck {

    /** The sections where each question's answer usually lives. */
    fun usualCanons(field: PaperCardField): List<SectionExtractor.Canon> = when (field) {
        // Order matters: UsuallyIn names the first section in each list that the paper has.
        PaperCardField.QUESTION -> listOf(SectionExtractor.Canon.INTRODUCTION, SectionExtractor.Canon.ABSTRACT)
        PaperCardField.METHOD -> listOf(SectionExtractor.Canon.METHODS)
        PaperCardField.DATA -> listOf(SectionExtractor.Canon.METHODS, SectionExtractor.Canon.RESULTS)
        PaperCardField.FINDINGS -> listOf(
            SectionExtractor.Canon.RESULTS,
            SectionExtractor.Canon.DISCUSSION,
            SectionExtractor.Canon.CONCLUSION,
        )
        PaperCardField.LIMITATIONS -> listOf(
            SectionExtractor.Canon.LIMITATIONS,
            SectionExtractor.Canon.DISCUSSION,
            SectionExtractor.Canon.CONCLUSION,
            SectionExtractor.Canon.FUTURE,
        )
    }

    /**
     * One question's verdict.
     *
     * [text] is the passage shown beside the question, found near [page]; [context] stands in
     * for it when [text] is too short to match and [context] is not. [card] and [field] drive
     * the second half of the check — whether the card's own answer to this question points at
     * the same paragraph.
     */
    fun verdict(
        field: PaperCardField,
        text: String?,
        context: String? = null,
        page: Int,
        paper: Paper,
        card: PaperCard?,
    ): Verdict {
        // The passage is located by itself unless it is too short to match and the context is not.
        val where = locate(
            if (codePoints(fold(text.orEmpty())) >= SHORTEST_PROBE ||
                codePoints(fold(context.orEmpty())) < SHORTEST_PROBE
            ) text else context,
            page,
            paper,
        )
        val usual = usualCanons(field).toSet()
        // Null when the location names no section at all.
        val foundAt: Boolean? = if (where.canons.isEmpty()) null else where.canons.any { it in usual }
        // Without a card the list is empty and only the section decides.
        val cited = card?.let { citedParagraphs(field, it, paper) }.orEmpty()

        // A card citation takes precedence over the section alone.
        val cardPassage = cited.firstOrNull()?.passage
        // A single non-blank citation is enough for the card to decide. The first cited passage is
        // the one named in the verdict.
        if (cardPassage != null) {
            return when {
                // The textual fallback in overlaps uses text, not context, even when context
                // located the passage.
                overlaps(where, text, cited) -> Verdict.Here(ReadingGuide.CheckLevel.PARAGRAPH)
                // The section is right, but the card answers from another paragraph.
                foundAt == true -> Verdict.SectionRightCardElsewhere(cardPassage)
                // The card points elsewhere; say where.
                else -> Verdict.CardElsewhere(cardPassage)
            }
        }

        return when (foundAt) {
            true -> Verdict.Here(ReadingGuide.CheckLevel.SECTION)
            // The usual place did not have it. Name the first usual section this paper has, if any.
            false -> Verdict.UsuallyIn(usualCanons(field).firstOrNull { it in paper.canons })
            null -> Verdict.CannotTell
        }
    }

    /**
     * Lowercase, keep letters, marks and numbers, and drop spaces, punctuation and everything else.
     *
     * Matching the paper's own words to a card's quotation is the only comparison available, and
     * the two differ in ways that are not meaning: spacing, punctuation, a soft hyphen, a line break.
     */
    fun fold(text: String): String {
        // Locale.ROOT keeps lowercasing the same whatever the device locale. Lowercasing can
        // change the length, so the loop walks the lowered string, not the input.
        val lower = text.lowercase(Locale.ROOT)
        val builder = StringBuilder(lower.length)
        var index = 0
        while (index < lower.length) {
            val codePoint = lower.codePointAt(index)
            // Advancing by charCount reads a surrogate pair as one code point.
            index += Character.charCount(codePoint)
            if (isAlphanumeric(codePoint)) builder.appendCodePoint(codePoint)
        }
        return builder.toString()
    }

    /**
     * Only these categories survive. Spaces, punctuation, symbols and format characters such as a
     * soft hyphen are dropped, so "Co-operation, 2" folds to "cooperation2".
     */
    private fun isAlphanumeric(codePoint: Int): Boolean = when (Character.getType(codePoint).toByte()) {
        Character.UPPERCASE_LETTER,
        Character.LOWERCASE_LETTER,
        Character.TITLECASE_LETTER,
        Character.MODIFIER_LETTER,
        Character.OTHER_LETTER,
        Character.NON_SPACING_MARK,
        Character.ENCLOSING_MARK,
        Character.COMBINING_SPACING_MARK,
        Character.DECIMAL_DIGIT_NUMBER,
        Character.LETTER_NUMBER,
        Character.OTHER_NUMBER -> true
        else -> false
    }

    /**
     * Where something sits.
     *
     * [ordinals] are the ordinals of the matched paragraphs — what a card citation resolves to,
     * which is what lets the two be compared at all. [canons] are the sections involved.
     */
    data class Location(val ordinals: List<Int>, val canons: Set<SectionExtractor.Canon>)

    /**
     * A paper's paragraphs, folded once, so a check is a lookup rather than a refold of every
     * paragraph of the paper.
     */
    class Paper(val paragraphs: List<PaperCardBuilder.Paragraph>) {
        constructor(
            sections: SectionExtractor.PaperSections,
            page: (String) -> Int? = { null },
        ) : this(PaperCardBuilder.paragraphs(sections, page))

        /**
         * This list is index-aligned with paragraphs, and locate and paragraphOrdinal rely on
         * that.
         */
        val folded: List<String> = paragraphs.map { fold(it.text) }
        val canons: Set<SectionExtractor.Canon> = paragraphs.mapNotNull { it.canon }.toSet()
    }

    /**
     * Unicode code points, never UTF-16 units, so a probe is never cut inside a character
     * outside the Basic Multilingual Plane.
     */
    internal fun codePoints(text: String): Int = text.codePointCount(0, text.length)

    /** The first [count] code points of [text], split on a code-point boundary. */
    internal fun prefix(text: String, count: Int): String {
        if (codePoints(text) <= count) return text
        return text.substring(0, text.offsetByCodePoints(0, count))
    }

    /** The last [count] code points of [text], split on a code-point boundary. */
    internal fun suffix(text: String, count: Int): String {
        val total = codePoints(text)
        if (total <= count) return text
        // With 60 code points and a count of 48, the suffix starts at code point 12.
        return text.substring(text.offsetByCodePoints(0, total - count))
    }

    /**
     * Where a passage sits: the paragraphs its opening and closing probes match, and the
     * sections those belong to.
     *
     * A passage that matches nothing falls back to the sections of the paragraphs on [page],
     * or, when that page has none, to the section of the last paragraph before it.
     */
    fun locate(text: String?, page: Int, paper: Paper): Location {
        val folded = fold(text.orEmpty())
        val ordinals = ArrayList<Int>()

        // A folded passage under 12 code points is not searched for; the location then comes from
        // the page alone.
        if (codePoints(folded) >= SHORTEST_PROBE) {
            // Up to 48 code points, the whole folded passage is the single probe.
            val probes = if (codePoints(folded) <= PROBE_LENGTH) {
                listOf(folded)
            } else {
                // Longer passages are probed at both ends. A 100-code-point folded passage gives a
                // 48-code-point opening probe and a 48-code-point closing probe; the middle 4 code
                // points are never searched for.
                listOf(prefix(folded, PROBE_LENGTH), suffix(folded, PROBE_LENGTH))
            }
            for (probe in probes) {
                // Every paragraph whose folded text contains the probe, in list order. A probe may
                // land in several paragraphs.
                val landed = paper.paragraphs.indices.filter { probe in paper.folded[it] }
                // Prefer a match on the given page or up to two pages before it, the latest
                // such page first; otherwise take the first match anywhere.
                val best = landed
                    .filter { paper.paragraphs[it].page <= page && page - paper.paragraphs[it].page <= 2 }
                    .maxByOrNull { paper.paragraphs[it].page }
                    ?: landed.firstOrNull()
                if (best != null) {
                    val ordinal = paper.paragraphs[best].ordinal
                    // A passage has up to two probes, and both may land in the same paragraph;
                    // that paragraph is then recorded once.
                    if (ordinal !in ordinals) ordinals.add(ordinal)
                }
            }
        }

        if (ordinals.isNotEmpty()) {
            val paragraphs = paper.paragraphs.filter { it.ordinal in ordinals }
            return Location(ordinals, paragraphs.mapNotNull { it.canon }.toSet())
        }
        val onPage = paper.paragraphs.filter { it.page == page }
        return if (onPage.isNotEmpty()) {
            Location(emptyList(), onPage.mapNotNull { it.canon }.toSet())
        } else {
            // With nothing on the page, this takes the last paragraph in list order whose page is
            // earlier. If none exists, the canons are empty and the verdict can become CannotTell.
            val near = paper.paragraphs.lastOrNull { it.page < page }
            Location(emptyList(), listOfNotNull(near?.canon).toSet())
        }
    }

    /** The paragraphs a card's own citations for [field] point at, and where each of them is. */
    fun citedParagraphs(field: PaperCardField, card: PaperCard, paper: Paper): List<Cited> {
        val ordinals = ArrayList<Int>()
        // Passage ids are kept in first-seen order without duplicates, so the first Cited is the
        // card's earliest citation.
        card.sentences(field).forEach { sentence ->
            sentence.passages.forEach { passageId ->
                if (passageId.toInt() !in ordinals) ordinals.add(passageId.toInt())
            }
        }
        // Ids the card cannot resolve and passages with blank text are dropped.
        return ordinals.mapNotNull { card.passage(it) }
            .filter { it.text.isNotBlank() }
            .map { passage ->
                Cited(ordinal = paragraphOrdinal(passage, paper), passage = passage)
            }
    }

    /**
     * Which paragraph a card passage came from: among the paragraphs containing its opening
     * probe, the one whose page is closest to the passage's.
     */
    fun paragraphOrdinal(passage: PaperCardPassage, paper: Paper): Int? {
        val probe = prefix(fold(passage.text), PROBE_LENGTH)
        // A passage folding to under 12 code points gets a null ordinal. Such a citation can then
        // only match textually in overlaps.
        if (codePoints(probe) < SHORTEST_PROBE) return null
        return paper.paragraphs.indices
            .filter { probe in paper.folded[it] }
            .minByOrNull { abs(paper.paragraphs[it].page - passage.page) }
            ?.let { paper.paragraphs[it].ordinal }
    }

    /** Whether the card and the note are grounded on the same text. */
    fun overlaps(location: Location, text: String?, cited: List<Cited>): Boolean {
        // Citations with no known paragraph take no part in the paragraph comparison.
        val paragraphs = cited.mapNotNull { it.ordinal }.toSet()
        if (location.ordinals.any { it in paragraphs }) return true

        // Without a shared paragraph the comparison can only be textual: the note quoted what
        // the card cited.
        val folded = fold(text.orEmpty())
        // Note text folding to under 12 code points never matches textually, so the verdict falls
        // to one of the elsewhere cases.
        if (codePoints(folded) < SHORTEST_PROBE) return false
        val probe = prefix(folded, PROBE_LENGTH)
        // This is one-directional. The note's opening probe must sit inside a cited passage, and
        // not the other way round.
        return cited.any { probe in fold(it.passage.text) }
    }

    /** A card's citation and the paragraph it was found in, if any. */
    data class Cited(val ordinal: Int?, val passage: PaperCardPassage)

    /**
     * How a question's answer relates to the reading.
     *
     * Only two of these ever earn a check. Everything else is information, shown where it applies.
     */
    sealed interface Verdict {
        /** The check level this verdict earns, or null when the answer lies elsewhere. */
        val foundLevel: ReadingGuide.CheckLevel?
            get() = when (this) {
                is Here -> level
                is SectionRightCardElsewhere -> ReadingGuide.CheckLevel.SECTION
                // UNCHECKED rather than null, so CannotTell is not treated as an answer lying
                // elsewhere.
                CannotTell -> ReadingGuide.CheckLevel.UNCHECKED
                is CardElsewhere, is UsuallyIn -> null
            }

        /** The answer was found here, at [level]. */
        data class Here(val level: ReadingGuide.CheckLevel) : Verdict

        /** The card cites a passage the note's passage does not match. */
        data class CardElsewhere(val passage: PaperCardPassage) : Verdict

        /**
         * The section is right, but the card cites a different passage.
         *
         * This differs from [CardElsewhere]: the mismatch is about evidence, not the section.
         */
        data class SectionRightCardElsewhere(val passage: PaperCardPassage) : Verdict

        /** Not in a usual section. [canon] is the first usual section this paper has, if any. */
        data class UsuallyIn(val canon: SectionExtractor.Canon?) : Verdict

        /** There is no basis to judge, and no card citation to follow. */
        data object CannotTell : Verdict
    }

    /** Probe length in code points. */
    const val PROBE_LENGTH = 48

    /** Shorter than this a probe matches too much to say anything. */
    const val SHORTEST_PROBE = 12
}
