/*
 * Turns a paper's extracted identifiers into metadata and records where that metadata came from.
 * resolve checks the in-memory catalog through localMatch first. If a lookup is configured, it
 * then tries DOI, arXiv ID and title search, in that order, and returns at the first usable hit.
 * Both title paths compare normalized titles with TitleSimilarity and accept only scores at or
 * above titleThreshold.
 */
package com.bradania.zotero.rename

/**
 * Resolves a file's extracted identifiers to metadata using a built-in catalog
 * first, then a lookup source for DOI / arXiv ID / fuzzy title.
 */
class PaperMetadataResolver(
    val catalog: List<PaperCatalogEntry>,
    val lookup: PaperMetadataLookup?,
    val titleThreshold: Double = 0.86,
) {

    enum class Source(val rawValue: String) {
        LOCAL_CATALOG("localCatalog"),
        CROSSREF("crossref"),
        ARXIV("arxiv"),
        TITLE_SEARCH("titleSearch"),
    }

    data class Resolution(val metadata: PaperMetadata, val source: Source)

    suspend fun resolve(identifiers: PaperIdentifiers): Resolution? {
        /**
         * A catalog hit is returned even when lookup is null.
         */
        localMatch(identifiers)?.let { return Resolution(it, Source.LOCAL_CATALOG) }

        val lookup = lookup ?: return null

        /**
         * runCatching turns a failing lookup into no result, so the arXiv and title steps still
         * run.
         */
        identifiers.doi?.let { doi ->
            runCatching { lookup.metadataForDoi(doi) }.getOrNull()
                ?.takeIf { !it.isEmpty }
                ?.let { return Resolution(it, Source.CROSSREF) }
        }

        identifiers.arxiv?.let { arxiv ->
            runCatching { lookup.metadataForArxivId(arxiv) }.getOrNull()
                ?.takeIf { !it.isEmpty }
                ?.let { return Resolution(it, Source.ARXIV) }
        }

        identifiers.titleGuess?.let { title ->
            val hit = runCatching { lookup.metadataMatchingTitle(title) }.getOrNull()
            // A remote title hit needs a non-null title that scores at least titleThreshold, so a
            // score of 0.85 is rejected under the default 0.86.
            if (hit != null && hit.title != null && similarity(title, hit.title) >= titleThreshold) {
                return Resolution(hit, Source.TITLE_SEARCH)
            }
        }
        return null
    }

    private fun localMatch(identifiers: PaperIdentifiers): PaperMetadata? {
        if (catalog.isEmpty()) return null
        // A DOI match ends the local search, and if that entry's metadata is empty the result is
        // null without trying arXiv or title.
        identifiers.doi?.let { doi ->
            catalog.firstOrNull { it.doi == doi }?.let { return it.metadata.takeIf { m -> !m.isEmpty } }
        }
        identifiers.arxiv?.let { arxiv ->
            catalog.firstOrNull { it.arxiv == arxiv }?.let { return it.metadata.takeIf { m -> !m.isEmpty } }
        }
        val title = identifiers.titleGuess ?: return null
        val needle = TitleSimilarity.normalize(title)
        // Normalized titles shorter than four characters are never matched against the catalog.
        if (needle.length < 4) return null
        var best: PaperCatalogEntry? = null
        var bestScore = 0.0
        for (entry in catalog) {
            val haystack = TitleSimilarity.normalize(entry.title)
            val score = TitleSimilarity.score(needle, haystack)
            // The strict greater-than keeps the earliest entry when scores tie.
            if (score >= titleThreshold && (best == null || score > bestScore)) {
                best = entry
                bestScore = score
            }
        }
        return best?.metadata?.takeIf { !it.isEmpty }
    }

    private fun similarity(candidateTitle: String, resolvedTitle: String): Double =
        TitleSimilarity.score(
            TitleSimilarity.normalize(candidateTitle),
            TitleSimilarity.normalize(resolvedTitle),
        )
}
