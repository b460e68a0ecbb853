package com.bradania.zotero.companion

import com.bradania.zotero.cite.BibRecord
import com.bradania.zotero.cite.CitationKeys
import com.bradania.zotero.cite.CitedPaper
import com.bradania.zotero.cite.citeRequest
import com.bradania.zotero.cite.styles.CiteRequest

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Resolves [CiteRequest]s by citation key. */
object ThemeReferences {
    /**
     * For each of [keys] found in [papers], the [CiteRequest] formatting that paper — keyed by
     * that key, so unknown keys are simply absent. The library is [papers]'s to supply, and it's
     * taken lazily so none is loaded at all when there's nothing to look up. Scanning stops once
     * every key is resolved; any paper that can't be read is skipped rather than failing the rest.
     */
    suspend fun match(keys: Collection<String>, papers: () -> List<CitedPaper>): Map<String, CiteRequest> =
        withContext(Dispatchers.IO) {
            if (keys.isEmpty()) return@withContext emptyMap()
            val wanted = keys.toSet()
            val found = LinkedHashMap<String, CiteRequest>()
            for (paper in runCatching(papers).getOrDefault(emptyList())) {
                val record = runCatching { BibRecord.of(paper) }.getOrNull() ?: continue
                val key = runCatching { CitationKeys.keyFor(record) }.getOrNull() ?: continue
                if (key in wanted && key !in found) found[key] = paper.citeRequest(record, key)
                if (found.size == wanted.size) break
            }
            found
        }
}
