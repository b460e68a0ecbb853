package com.bradania.zotero.ai

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.zotero.ZoteroAnnotationRow

/**
 * Merge of a paper's own authored notes: in-app [StoredHighlight] notes and
 * Zotero annotation comments, normalised into [OwnNote]s.
 */
object OwnNotes {
    /**
     * Default cap on the total notes collect returns, local and Zotero combined.
     */
    const val LIMIT: Int = 2000

    /** A paper whose notes a collection-wide flow collected from. */
    data class Paper(
        val fileId: String,
        val documentId: String?,
        val groupId: String?,
        val title: String,
    )

    private fun splitClean(s: String?): String? {
        val clean = s?.trim()
        /**
         * Whitespace-only input becomes null, so it counts as no body.
         */
        return if (clean.isNullOrEmpty()) null else clean
    }

    /**
     * Splits a single record into (body, source): sticky notes and typed texts
     * carry their body in `comment` (falling back to `text`) and have no source;
     * other kinds carry a quoted span in `text` plus an optional body in `comment`.
     */
    fun split(kind: String, text: String?, comment: String?): Pair<String?, String?> {
        val source: String?
        val body: String?
        if (kind == "sticky_note" || kind == "text") {
            source = null
            // A sticky note or typed text with a blank comment uses its text as the body instead.
            body = splitClean(comment) ?: splitClean(text)
        } else {
            body = splitClean(comment)
            source = splitClean(text)
        }
        return body to source
    }

    fun collect(
        local: List<Pair<Paper, StoredHighlight>>,
        zotero: List<Pair<Paper, ZoteroAnnotationRow>>,
        limit: Int = LIMIT,
    ): List<OwnNote> {
        // Stable, deterministic order: title (case-insensitive, falling back to
        // fileId), then fileId, page, createdAt; duplicates by (fileId, id) dropped.
        val orderedLocal = local.sortedWith(
            compareBy<Pair<Paper, StoredHighlight>, String>(String.CASE_INSENSITIVE_ORDER) {
                it.first.title.trim().ifEmpty { it.first.fileId }
            }
                .thenBy { it.first.fileId }
                .thenBy { it.second.pageIndex }
                .thenBy { it.second.createdAt ?: "" },
        ).distinctBy { it.first.fileId to it.second.id }
        // Zotero rows are ordered by the row's own fileId rather than the title, and are not
        // deduplicated.
        val orderedZotero = zotero.sortedWith(
            compareBy<Pair<Paper, ZoteroAnnotationRow>>(
                { it.second.fileId },
                { it.second.page },
                { it.second.sortIndex ?: "" },
            ),
        )
        val out = ArrayList<OwnNote>()
        for ((paper, highlight) in orderedLocal) {
            // Local notes are added first, so Zotero notes only fill the room they leave. A limit
            // of 0 returns an empty list.
            if (out.size >= limit) return out
            val (body, source) = split(highlight.kind, highlight.text, highlight.comment)
            // A record without a body, such as a highlight with quoted text but no comment, is
            // skipped and doesn't count toward the limit.
            if (body != null) {
                out += OwnNote(
                    highlight.id,
                    paper.fileId,
                    paper.documentId,
                    paper.groupId,
                    paper.title,
                    highlight.pageIndex.coerceAtLeast(0),
                    body,
                    source,
                    highlight.kind,
                    false,
                    highlight.anchorBlockId,
                    highlight.remoteKey,
                )
            }
        }
        for ((paper, row) in orderedZotero) {
            if (out.size >= limit) return out
            val (body, source) = split(row.kind, row.text, row.comment)
            if (body != null) {
                // The page is shifted down by one to match pageIndex: page 1 gives 0, and 0 or
                // below clamps to 0.
                out += OwnNote(
                    row.key,
                    row.fileId,
                    paper.documentId,
                    paper.groupId,
                    paper.title,
                    (row.page - 1).coerceAtLeast(0),
                    body,
                    source,
                    row.kind,
                    true,
                    null,
                    row.key,
                )
            }
        }
        return out
    }
}
