package com.bradania.zotero.ai

import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File

object PaperCardTable {
    private const val NO_BREAK = '\u00a0'
    const val PAPER_COLUMN = 200
    const val FIELD_COLUMN = 240
    const val TABLE_MIN_WIDTH = 640

    // Even share of the width the paper column leaves, with the readable floor.
    fun fieldWidth(width: Int): Int =
        maxOf(FIELD_COLUMN, (width - PAPER_COLUMN) / PaperCardField.entries.size)

    /**
     * Builds the kept record for one remote document. Attachment ids are turned into files only
     * through pdfOf.
     */
    fun paper(
        doc: ZoteroClient.RemoteDocument,
        attachments: List<String>,
        pdfOf: (String) -> File,
    ): PaperCardSidecar.Paper {
        // Falls back to the document's own fileId when the catalog lists no attachments. Existing
        // files rank above missing ones, then the newest wins. The result is null only when there
        // is no id at all.
        val pdf =
            (attachments.ifEmpty { listOfNotNull(doc.fileId) }).map(pdfOf)
                .maxWithOrNull(compareBy({ it.isFile }, { it.lastModified() }))
        // A blank title falls back to the chosen PDF's file name, then to the document id. Authors
        // fall back to splitting the "; "-joined string, with blank pieces dropped.
        return PaperCardSidecar.Paper(
            documentId = doc.id,
            pdf = pdf,
            title = doc.title.ifBlank { pdf?.nameWithoutExtension ?: doc.id },
            authors = doc.authorNames.ifEmpty { doc.authors.split("; ").filter { it.isNotBlank() } },
            year = doc.year,
            groupId = doc.groupId,
        )
    }

    fun papers(
        documents: List<ZoteroClient.RemoteDocument>,
        entries: List<SyncCatalog.Entry>,
        pdfOf: (String) -> File,
    ): List<PaperCardSidecar.Paper> {
        // Documents absent from entries get an empty list below, so paper() uses their own fileId
        // instead.
        val files = entries.groupBy({ it.documentId }, { it.fileId })
        return documents.map { doc -> paper(doc, files[doc.id].orEmpty(), pdfOf) }
    }

    // Number of distinct papers (by cardKey) the shelf holds a card for.
    fun count(
        papers: List<PaperCardSidecar.Paper>,
        shelf: PaperCardShelf,
    ): Int = papers.filter { shelf.has(it) }.distinctBy { it.cardKey }.size

    // The table's rows: the kept papers that have a card on the shelf, in order.
    fun rows(
        papers: List<PaperCardSidecar.Paper>,
        shelf: PaperCardShelf,
    ): List<PaperCardTableRow> =
        ordered(
            papers
                .filter { it.keepsCard }
                // cardKey dedups version rows sharing a stable document id (synced twins).
                .distinctBy { it.cardKey }
                .mapNotNull { paper ->
                    val card = shelf.card(paper) ?: return@mapNotNull null
                    // fileId carries the cardKey, the same key the rows were deduplicated by
                    // above.
                    PaperCardTableRow(
                        fileId = paper.cardKey,
                        documentId = paper.documentId,
                        groupId = paper.groupId,
                        title = paper.title,
                        authors = paper.authors,
                        year = paper.year,
                        card = card.card,
                        kept = paper,
                    )
                },
        )

    // Rows for a freshly carded batch, built without the shelf.
    fun rows(batch: List<Pair<CardedPaper, File>>): List<PaperCardTableRow> =
        ordered(
            batch
                .map { (paper, pdf) ->
                    PaperCardTableRow(
                        fileId = paper.fileId,
                        documentId = paper.documentId,
                        groupId = paper.groupId,
                        title = paper.title,
                        authors = paper.authors,
                        year = paper.year,
                        card = paper.card,
                        kept =
                            // Only a paper whose card is kept gets a kept record.
                            paper.documentId
                                ?.takeIf { PaperCardSidecar.keepsCard(it, paper.isSample) }
                                ?.let { documentId ->
                                    PaperCardSidecar.Paper(
                                        documentId = documentId,
                                        pdf = pdf,
                                        title = paper.title,
                                        authors = paper.authors,
                                        year = paper.year,
                                        groupId = paper.groupId,
                                        isSample = paper.isSample,
                                    )
                                },
                    )
                },
        )

    // Newest first, undated last, then by title ignoring case.
    fun ordered(rows: List<PaperCardTableRow>): List<PaperCardTableRow> =
        rows.sortedWith(compareByDescending<PaperCardTableRow> { it.year ?: Int.MIN_VALUE }.thenBy { it.title.lowercase() })

    // Page and exact quote of the first passage a sentence cites that the card still
    // resolves, or null when none of its refs resolve against the card.
    data class Target(
        val page: Int,
        val quote: String,
    )

    /**
     * Only the first resolving passage counts. Refs the card no longer holds are skipped rather
     * than ending the search.
     */
    fun target(
        sentence: PaperCardSentence,
        card: PaperCard,
    ): Target? =
        sentence.passages
            .firstNotNullOfOrNull { card.passage(it) }
            ?.let { Target(it.page, it.text) }

    // Cited pages joined by commas; no-break spaces keep each page label on one line.
    // Null when no page resolves.
    fun pagesText(
        sentence: PaperCardSentence,
        card: PaperCard,
        labels: PaperCardLabels,
    ): String? {
        val pages = PaperCardExport.pages(sentence, card)
        // An empty page list yields null, never an empty string.
        if (pages.isEmpty()) return null
        // Only the ", " separators stay breakable.
        return pages.joinToString(", ") { labels.pageText(it).replace(' ', NO_BREAK) }
    }

    // The table entry shows when the model is offered or any card exists.
    fun entryShown(
        modelOffered: Boolean,
        hasAnyCard: Boolean,
    ): Boolean = modelOffered || hasAnyCard

    // A window this wide or more holds the table.
    fun showsTable(width: Int): Boolean = width >= TABLE_MIN_WIDTH
}
