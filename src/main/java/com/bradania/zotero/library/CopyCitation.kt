package com.bradania.zotero.library

import com.bradania.zotero.cite.CitationCopy
import com.bradania.zotero.cite.CitedPapers
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.ZoteroClient

/**
 * The context-menu citation copies. The paper is cited in the scoped group,
 * or the document's own group when no group is scoped. Factored out of
 * [LibraryModel].
 */
internal suspend fun LibraryModel.copyCitation(
    document: ZoteroClient.RemoteDocument,
    kind: CitationCopy.Kind,
    messages: CitationCopy.Messages,
) {
    // A scoped group takes precedence; the document's own group is used only when no group is
    // scoped.
    val id = scopeGroup?.id ?: document.groupId
    val paper = CitedPapers.of(document, id)
    val result = CitationCopy.copy(
        appContext,
        kind,
        paper,
        messages,
        client,
    ) { status = it }
    // The final result message replaces any progress status the callback set during the copy.
    status = result.message
    // Any kind other than BIBTEX is counted as a citation-key copy.
    Analytics.featureUsed(
        if (kind == CitationCopy.Kind.BIBTEX) Analytics.Feature.COPY_BIBTEX else Analytics.Feature.COPY_CITATION_KEY,
        Analytics.Via.CONTEXT_MENU,
        Analytics.Surface.LIBRARY,
    )
}
