package com.bradania.zotero.widget

import com.bradania.zotero.export.NotesLink
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.sync.SyncCatalog

/**
 * Folds what the app knows about each opened paper into the rows it publishes for the widget.
 *
 * The reading state records *when* and *where* a paper was last read; the lookups supply what the
 * paper is called and where its file lives. This joins the two.
 */
object ContinueReadingFeedBuilder {

    /** Everything this builder needs to make a row readable, already known about one paper. */
    data class Paper(
        val id: String,
        val title: String,
        val fileId: String? = null,
        val groupId: String? = null,
    )

    /**
     * Keep the most recently opened papers, at most [limit] of them, addressable and titled.
     *
     * [paper] maps a recorded id to what the app knows about it; an id with no mapping, a blank
     * title or no link is dropped.
     */
    fun entries(
        states: Map<String, ReadingStateStore.Opened>,
        paper: (String) -> Paper?,
        limit: Int = ContinueReadingFeed.LIMIT,
    ): List<ContinueReadingEntry> {
        /**
         * States with openedAt of 0 or less are never shown. The newest come first, and equal
         * times fall back to ascending id.
         */
        val ordered = states
            .filter { it.value.openedAt > 0 }
            // Deterministic on ties so a republish never reshuffles rows.
            .entries.sortedWith(compareByDescending<Map.Entry<String, ReadingStateStore.Opened>> {
                it.value.openedAt
            }.thenBy { it.key })

        val entries = mutableListOf<ContinueReadingEntry>()
        for ((id, opened) in ordered) {
            // Only rows actually kept count toward the limit, so dropped papers free their slot. A
            // limit of 0 or less yields an empty list.
            if (entries.size >= limit) break
            val found = paper(id) ?: continue
            if (found.title.isBlank()) continue
            // Clamp the recorded position into the known page range.
            val pageCount = opened.pageCount.coerceAtLeast(0)
            // A null index means the first page. With pageCount 10, a recorded index of 14 becomes
            // 9, shown as page 10. With an unknown count, only negatives are raised to 0.
            val index = (opened.lastPageIndex ?: 0).coerceAtLeast(0).let {
                if (pageCount > 0) it.coerceAtMost(pageCount - 1) else it
            }
            // A paper with no link is dropped, and the next one fills its slot.
            val link = NotesLink.url(id, found.fileId, found.groupId, index, null, "widget")
                ?: continue
            entries += ContinueReadingEntry(
                id = id,
                title = found.title.trim(),
                page = index + 1,
                pageCount = pageCount,
                // Truncated to whole seconds.
                openedAt = (opened.openedAt / 1000) * 1000,
                link = link,
            )
        }
        return entries
    }

    /** A lookup that asks each of [sources] in order and returns the first match. */
    fun lookup(vararg sources: (String) -> Paper?): (String) -> Paper? = { id ->
        sources.firstNotNullOfOrNull { it(id) }
    }

    /**
     * What the on-disk library knows about each paper, keyed by document id; the first copy in
     * [papers] wins.
     */
    fun fromShelf(papers: List<OpenPaper>, groupOf: (String) -> String?): Map<String, Paper> {
        val mapped = mutableMapOf<String, Paper>()
        for (paper in papers) {
            val id = paper.documentId?.takeIf { it.isNotBlank() } ?: continue
            // Sample papers are never listed.
            if (paper.isSample) continue
            // Later copies with the same document id are ignored.
            if (id in mapped) continue
            mapped[id] = Paper(
                id = id,
                title = paper.title,
                fileId = paper.fileId,
                groupId = groupOf(paper.fileId),
            )
        }
        return mapped
    }

    /**
     * What the sync catalog knows about each document id.
     *
     * Among several titled rows for one id, the one whose file was modified last wins; ties go to
     * the smallest file id.
     */
    fun fromCatalog(
        entries: List<SyncCatalog.Entry>,
        fileModified: (String) -> Long?,
    ): Map<String, Paper> {
        // Untitled rows are removed before grouping, so a titled copy wins even over a newer
        // untitled one.
        val copies = entries
            .filter { !it.title.isNullOrBlank() }
            .groupBy { it.documentId }
        return buildMap {
            for ((id, group) in copies) {
                // maxByOrNull keeps the first maximum, so sorting by file id first sends ties to
                // the smallest id. An unknown modification time ranks lowest. groupBy never yields
                // an empty group, so a maximum always exists.
                val copy = group.sortedBy { it.fileId }.maxByOrNull { fileModified(it.fileId) ?: Long.MIN_VALUE }!!
                put(id, Paper(id = id, title = copy.title!!, fileId = copy.fileId, groupId = copy.groupId))
            }
        }
    }

    /**
     * What the published entries themselves tell about their papers.
     *
     * Only a link that names the entry's own paper counts.
     */
    fun remembered(entries: List<ContinueReadingEntry>): Map<String, Paper> {
        val remembered = mutableMapOf<String, Paper>()
        for (entry in entries) {
            // The first published entry for an id wins.
            if (entry.id in remembered) continue
            val place = NotesLink.place(entry.link) ?: continue
            // A link pointing at another document is ignored, so one row cannot lend its file to
            // another paper.
            if (place.documentId != entry.id) continue
            remembered[entry.id] = Paper(
                id = entry.id,
                title = entry.title,
                fileId = place.fileId,
                groupId = place.groupId,
            )
        }
        return remembered
    }
}
