/*
 * Looks up an existing catalogue entry that duplicates a given paper. It checks an exact DOI
 * first, then an exact arXiv id, and returns the first hit as Identifier. Otherwise it scores each
 * remaining candidate's normalized title and returns the best one at or above the threshold as
 * TitleNear, or null if none qualifies.
 */
package com.bradania.zotero.library

import com.bradania.zotero.rename.TitleSimilarity
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Finds a matching entry in the existing Zotero catalogue. It prefers strong identifiers
 * (DOI, then arXiv), then falls back to title similarity above a fixed threshold.
 */
object LibraryCatalogDuplicateFinder {
    sealed class Match {
        abstract val document: ZoteroClient.RemoteDocument

        data class Identifier(
            override val document: ZoteroClient.RemoteDocument,
            val kind: Kind,
        ) : Match()

        data class TitleNear(
            override val document: ZoteroClient.RemoteDocument,
            val score: Double,
        ) : Match()

        enum class Kind { DOI, ARXIV }
    }

    /**
     * The comparison is inclusive, so a score of exactly 0.86 counts as a match.
     */
    const val TITLE_THRESHOLD = 0.86

    fun find(
        documents: List<ZoteroClient.RemoteDocument>,
        title: String,
        doi: String?,
        arxiv: String?,
        excludingId: String? = null,
    ): Match? {
        // Dropping the entry with excludingId keeps a document that is already in the list from
        // being reported as its own duplicate.
        val candidates = documents.filter { it.id != excludingId }
        doi?.let { wanted ->
            candidates.firstOrNull { it.doi == wanted }?.let { return Match.Identifier(it, Match.Kind.DOI) }
        }
        arxiv?.let { wanted ->
            candidates.firstOrNull { it.arxiv == wanted }?.let { return Match.Identifier(it, Match.Kind.ARXIV) }
        }

        val normalizedTitle = TitleSimilarity.normalize(title)
        // Titles that normalize to fewer than four characters skip the similarity fallback
        // entirely and yield null.
        if (normalizedTitle.length < 4) return null
        // When several candidates tie on the top score, maxByOrNull keeps the first one in list
        // order.
        return candidates
            .map { candidate ->
                candidate to TitleSimilarity.score(
                    normalizedTitle,
                    TitleSimilarity.normalize(candidate.title),
                )
            }
            .filter { (_, score) -> score >= TITLE_THRESHOLD }
            .maxByOrNull { (_, score) -> score }
            ?.let { (document, score) -> Match.TitleNear(document, score) }
    }
}
