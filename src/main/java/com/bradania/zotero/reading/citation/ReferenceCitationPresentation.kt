package com.bradania.zotero.reading.citation

import com.bradania.zotero.library.LibraryCatalogDuplicateFinder
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Presentation model for the bibliography entries a tapped citation refers to.
 *
 * Entries are found either through the in-text citation in [label] or, when the label carries none, through the bibliography entries whose block is among the linked targets; each outcome is reduced to a display status.
 */
data class ReferenceCitationPresentation(
    val items: List<Item> = emptyList()
) {
    val isEmpty: Boolean
        get() = items.isEmpty()

    data class Item(
        /** The entry's number as printed in the document, 307 for "[307] J. Doe, ... "; null when the entry has none. */
        val number: Int?,
        /** The full bibliography entry, exactly as printed in the document. */
        val entryText: String,
        val status: Status
    ) {
        /** Number (or "-") plus the first 40 characters of the entry text. */
        val id: String
            get() = "${number ?: "-"}:${entryText.take(40)}"

        sealed class Status {
            /** The cited document is the one currently open. */
            data class CurrentlyOpen(val title: String) : Status()

            /** In the library; [byIdentifier] tells whether it was matched by identifier rather than by title. */
            data class InLibrary(val documentId: String, val title: String, val byIdentifier: Boolean) : Status()

            /** Not in the library. */
            data class NotInLibrary(val title: String?) : Status()

            /** The citation could not be matched. */
            data object Unmatchable : Status()

            companion object {
                fun of(
                    outcome: ReferenceCitationResolver.Outcome,
                    currentFileId: String
                ): Status = when (outcome) {
                    is ReferenceCitationResolver.Outcome.InLibrary -> {
                        val document = outcome.match.document
                        // The open document's own file takes precedence over InLibrary, so a
                        // citation of the document being read shows as CurrentlyOpen.
                        if (document.fileId == currentFileId) {
                            CurrentlyOpen(title = document.title)
                        } else {
                            // byIdentifier is true only for an Identifier match and false for
                            // every other match kind.
                            InLibrary(
                                documentId = document.id,
                                title = document.title,
                                byIdentifier = outcome.match is LibraryCatalogDuplicateFinder.Match.Identifier
                            )
                        }
                    }
                    is ReferenceCitationResolver.Outcome.NotInLibrary -> NotInLibrary(
                        title = outcome.key.title
                    )
                    ReferenceCitationResolver.Outcome.Unmatchable -> Unmatchable
                }
            }
        }
    }

    companion object {
        fun make(
            label: String,
            bibliography: ReferenceCitationResolver.Bibliography,
            documents: List<ZoteroClient.RemoteDocument>,
            currentFileId: String,
            linkedTargets: Set<String> = emptySet()
        ): ReferenceCitationPresentation {
            // An empty bibliography gives an empty presentation even when linked targets are
            // present.
            if (bibliography.isEmpty) return ReferenceCitationPresentation()
            // Only the first in-text citation in the label is used; later mentions are ignored.
            val citation = InTextCitation.mentions(label).firstOrNull()
            // A citation parsed from the label wins over linked targets, which are consulted only
            // when the label yields none.
            val matched = if (citation != null) {
                ReferenceCitationResolver.outcomes(citation, bibliography, documents)
            } else if (linkedTargets.isNotEmpty()) {
                // Items follow bibliography order, not the order of linkedTargets, and targets
                // naming no entry's block are dropped.
                bibliography.entries
                    .filter { it.blockId in linkedTargets }
                    .map { it to ReferenceCitationResolver.outcome(it, documents) }
            } else {
                // With neither a citation nor linked targets there is nothing to resolve.
                return ReferenceCitationPresentation()
            }
            return ReferenceCitationPresentation(
                items = matched.map { (entry, outcome) ->
                    Item(
                        number = entry.number,
                        entryText = entry.rawText,
                        status = Item.Status.of(outcome, currentFileId)
                    )
                }
            )
        }
    }
}
