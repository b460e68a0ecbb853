package com.bradania.zotero.ai

import android.content.SharedPreferences
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.ZoteroConflictException
import java.util.concurrent.CancellationException
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.isActive
import org.json.JSONObject

/**
 * The send side of the card: each saved card as a Zotero child note. The Zotero
 * write, the existing-note state and the memory are injected.
 */
object PaperCardZoteroSend {
    /** Where each saved note's mapping (account and file id → Zotero note stub) persists. */
    const val PREFS = "paper_card_notes"

    /** How Zotero labels every note this app writes. */
    const val TAG = "Bradania card"

    /** The remembered Zotero note stub for each card, per account. */
    interface Records {
        fun get(key: String): String?

        fun set(
            key: String,
            value: String?,
        )

        companion object {
            fun prefs(prefs: SharedPreferences): Records =
                object : Records {
                    override fun get(key: String) = prefs.getString(key, null)

                    override fun set(
                        key: String,
                        value: String?,
                    ) {
                        prefs.edit().apply {
                            // A null value removes the entry rather than storing an empty stub.
                            if (value == null) remove(key) else putString(key, value)
                            // apply() commits in the background, so a process death right after
                            // can lose this mapping.
                            apply()
                        }
                    }
                }
        }
    }

    /**
     * @param key the card note's Zotero key.
     * @param version the note version an update checks against.
     */
    data class Record(
        val key: String,
        val version: Int?,
    )

    /**
     * [written] notes exist with their version remembered, [failed] ones were not
     * written, and [skipped] papers are not Zotero items, have no document id or
     * have an empty card.
     */
    data class Outcome(
        val written: Int = 0,
        val failed: Int = 0,
        val skipped: Int = 0,
    )

    /**
     * For account "u1" and file "f9", the key is "ai.cards.zoteroNote.u1.f9".
     */
    fun recordKey(
        fileId: String,
        account: String,
    ) = "ai.cards.zoteroNote.$account.$fileId"

    fun record(
        fileId: String,
        account: String,
        records: Records,
    ): Record? {
        // A missing entry, text that is not valid JSON, or an empty key all read as no record, so
        // the card is then written as a new note.
        val stored = records.get(recordKey(fileId, account)) ?: return null
        val json = runCatching { JSONObject(stored) }.getOrNull() ?: return null
        val key = json.optString("key").ifEmpty { return null }
        // A missing or null version reads as unknown.
        val version = if (json.has("version") && !json.isNull("version")) json.optInt("version") else null
        return Record(key, version)
    }

    fun remember(
        record: Record,
        fileId: String,
        account: String,
        records: Records,
    ) = records.set(
        recordKey(fileId, account),
        // putOpt keeps an unknown version as an absent key, not a JSON null.
        JSONObject()
            .put("key", record.key)
            .putOpt("version", record.version)
            .toString(),
    )

    /**
     * Sends every cardable paper, sequentially, and the batch stops at
     * cancellation (leaving written notes remembered).
     */
    suspend fun send(
        papers: List<CardedPaper>,
        title: (CardedPaper) -> String,
        labels: PaperCardLabels,
        account: String,
        writer: PaperCardNoteWriter,
        records: Records,
    ): Outcome {
        var written = 0
        var failed = 0
        var skipped = 0
        for (paper in papers) {
            val item = paper.documentId
            // Skips are counted before the cancellation check, so after a break the three counts
            // can add up to fewer than the number of papers.
            if (!paper.isZoteroItem || item == null || paper.card.isEmpty) {
                skipped++
                continue
            }
            // Cancellation between papers ends the loop and still returns the counts so far; the
            // notes already written stay remembered.
            if (!coroutineContext.isActive) break
            val html = PaperCardExport.html(paper, title(paper), labels)
            try {
                val saved = write(html, paper, item, account, writer, records)
                // The mapping is stored only after the Zotero write succeeds, so a failed write
                // leaves the earlier record as it was.
                remember(saved, paper.fileId, account, records)
                written++
            } catch (cancelled: CancellationException) {
                throw cancelled
            } catch (failure: Exception) {
                failed++
                // Class name only — the route's URL or key must not reach the log.
                DiagnosticLog.record("ai-cards", "zotero note failed: ${failure::class.simpleName}")
            }
        }
        return Outcome(written, failed, skipped)
    }

    /**
     * Edits this card's existing note in place when its version still matches,
     * and creates one otherwise.
     */
    private suspend fun write(
        html: String,
        paper: CardedPaper,
        item: String,
        account: String,
        writer: PaperCardNoteWriter,
        records: Records,
    ): Record {
        // Without a remembered version there is nothing to check an update against, so a new note
        // is created.
        val remembered = record(paper.fileId, account, records)
        val version = remembered?.version
        if (remembered != null && version != null) {
            // A null state, such as a deleted note, also leads to creating a new note.
            val state = writer.cardNote(remembered.key, paper.groupId)
            // A note whose version moved on is left untouched; a new note is created below.
            if (state != null && state.version == version) {
                // A concurrent edit surfaces here as a conflict and is not counted as a failure.
                try {
                    return Record(
                        key = remembered.key,
                        version = writer.updateCardNote(remembered.key, paper.groupId, html, version),
                    )
                } catch (conflict: ZoteroConflictException) {
                    // A conflict falls through to creating a new note.
                }
            }
        }
        // A paper whose item is its own file gets a standalone note.
        val parent = if (item == paper.fileId) null else item
        val (key, createdVersion) = writer.createCardNote(html, parent, paper.groupId)
        return Record(key, createdVersion)
    }
}
