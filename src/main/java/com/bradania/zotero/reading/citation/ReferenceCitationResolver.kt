package com.bradania.zotero.reading.citation

import com.bradania.zotero.library.LibraryCatalogDuplicateFinder
import com.bradania.zotero.reading.DocumentStructureEstimator
import com.bradania.zotero.translation.ReadingTranslationUnits
import com.bradania.zotero.translation.TranslationText
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Links an in-text citation to the bibliography [ReferenceEntry]s it names, and each of those to
 * an action.
 */
object ReferenceCitationResolver {

    /**
     * A reference block as the bibliography sees it: its id, its text, its reading order, and
     * whether it carries on the entry above it.
     */
    data class ReferenceBlock(
        val id: String,
        val text: String?,
        val readingOrder: Int,
        val continuesEntry: Boolean = false,
    )

    data class Bibliography(
        val entries: List<ReferenceEntry>,
        val byNumber: Map<Int, ReferenceEntry>,
    ) {
        val isEmpty: Boolean get() = entries.isEmpty()
        /**
         * These can be fewer than entries.size when numbers repeat or some entries lack one.
         */
        val entryNumbers: Set<Int> get() = byNumber.keys

        companion object {
            val EMPTY = Bibliography(entries = emptyList(), byNumber = emptyMap())
        }
    }

    /** What there is to do about one reference. */
    sealed class Outcome {
        /** The reference is already in the library. */
        data class InLibrary(val match: LibraryCatalogDuplicateFinder.Match) : Outcome()

        /** The reference is not in the library; [key] is what to look it up by. */
        data class NotInLibrary(val key: ExternalLookupKey) : Outcome()

        /** The entry is not resolvable, so there is nothing to match. */
        data object Unmatchable : Outcome()
    }

    data class ExternalLookupKey(
        val doi: String?,
        val arxiv: String?,
        val title: String?,
    )

    /**
     * Builds the bibliography from the document's reference blocks.
     *
     * [lexicon] is only invoked when an entry spans more than one block and has to be re-joined
     * at the reflow seams.
     */
    fun bibliographyOf(
        referenceBlocks: List<ReferenceBlock>,
        lexicon: () -> List<String>,
    ): Bibliography {
        // Group blocks in reading order; a block that continues an entry joins the previous group.
        val groups: MutableList<MutableList<ReferenceBlock>> = mutableListOf()
        for (block in referenceBlocks.sortedBy { it.readingOrder }) {
            // A block flagged as continuing but with no earlier group starts its own group, so it
            // is never lost.
            if (block.continuesEntry && groups.isNotEmpty()) {
                groups.last().add(block)
            } else {
                groups += mutableListOf(block)
            }
        }
        // The lexicon is built only when a group actually continues.
        val seams = lazy(LazyThreadSafetyMode.NONE) { ReadingTranslationUnits.Seams(lexicon) }

        val entries = groups.mapNotNull { group ->
            val head = group.first()
            val text = when {
                // A single block is used as is, which keeps the seams and the lexicon unbuilt.
                group.size == 1 -> head.text
                // Multi-block entries are re-joined at the reflow seams.
                else -> ReadingTranslationUnits.joined(
                    group.map { it.id to it.text },
                    seams.value,
                ).text
            }
            // Entries whose text does not parse are dropped.
            text?.let { ReferenceEntry.parse(head.id, it) }
        }
        /**
         * All empty results share one instance.
         */
        if (entries.isEmpty()) return Bibliography.EMPTY

        // A numbered bibliography is keyed by its numbers (the first entry with a number wins);
        // otherwise entries are keyed by position, starting at 1.
        val numbered = LinkedHashMap<Int, ReferenceEntry>()
        /**
         * Once any entry carries a number, unnumbered entries stay in entries but get no key in
         * byNumber. Of entries numbered 3, none and 3, only the first is reachable, under 3.
         */
        if (entries.any { it.number != null }) {
            for (entry in entries) entry.number?.let { numbered.putIfAbsent(it, entry) }
        } else {
            // With no numbers at all, three entries get the keys 1, 2 and 3 in reading order.
            entries.forEachIndexed { index, entry -> numbered[index + 1] = entry }
        }

        return Bibliography(entries = entries, byNumber = numbered)
    }

    /** Builds the bibliography from the reference-kind blocks of a document. */
    internal fun bibliography(blocks: List<DocumentStructureEstimator.Block>): Bibliography {
        // A null continuesEntry counts as not continuing.
        val references = blocks.filter { it.kind == DocumentStructureEstimator.BlockKind.REFERENCE }.map { block ->
            ReferenceBlock(
                id = block.id,
                text = block.text,
                readingOrder = block.readingOrder,
                continuesEntry = block.continuesEntry == true,
            )
        }

        // The lexicon draws on every block, not just references. The lambda only runs if a
        // multi-block entry forces the seams.
        return bibliographyOf(referenceBlocks = references) { lexiconTexts(blocks.map { it.kind.wire to it.text }) }
    }

    /**
     * The reflow lexicon as the seam builder consumes it: the trimmed, non-empty texts of
     * paragraph, heading, caption and reference blocks.
     */
    internal fun lexiconTexts(blocks: List<Pair<String, String?>>): List<String> = buildList {
        for ((kind, text) in blocks) {
            if (kind !in LEXICON_KINDS) continue
            val trimmed = text?.let { TranslationText.trimmed(it) }
            // Texts that are null or blank after trimming add nothing to the lexicon.
            if (trimmed != null && trimmed.isNotEmpty()) add(trimmed)
        }
    }

    private val LEXICON_KINDS = setOf("paragraph", "heading", "caption", "reference")

    /** The entries an in-text citation points at, in the order they were written. */
    fun entries(citation: InTextCitation, bibliography: Bibliography): List<ReferenceEntry> =
        citation.numbers.mapNotNull { bibliography.byNumber[it] }

    /**
     * What there is to do about [entry], against the synced catalog. Matching is delegated to
     * [LibraryCatalogDuplicateFinder].
     */
    fun outcome(entry: ReferenceEntry, documents: List<ZoteroClient.RemoteDocument>): Outcome {
        // Unresolvable entries never reach the catalog search.
        if (!entry.isResolvable()) return Outcome.Unmatchable

        // A null title is passed as an empty string, so matching then rests on the DOI and arXiv
        // id.
        val match = LibraryCatalogDuplicateFinder.find(
            documents,
            entry.title.orEmpty(),
            entry.doi,
            entry.arxiv,
        )

        // Without a match, the entry's own DOI, arXiv id and title become the lookup key, any of
        // them possibly null.
        return match?.let { Outcome.InLibrary(it) }
            ?: Outcome.NotInLibrary(ExternalLookupKey(doi = entry.doi, arxiv = entry.arxiv, title = entry.title))
    }

    /** [outcome] for every reference a citation points at. */
    fun outcomes(
        citation: InTextCitation,
        bibliography: Bibliography,
        documents: List<ZoteroClient.RemoteDocument>,
    ): List<Pair<ReferenceEntry, Outcome>> =
        entries(citation, bibliography).map { entry -> entry to outcome(entry, documents) }
}
