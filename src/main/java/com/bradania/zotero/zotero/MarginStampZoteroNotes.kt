package com.bradania.zotero.zotero

import android.content.SharedPreferences
import com.bradania.zotero.ai.PaperCardNoteWriter
import com.bradania.zotero.ai.PaperCardZoteroSend
import com.bradania.zotero.annotations.MarginStampNotes
import com.bradania.zotero.annotations.MarginStampQuotation
import com.bradania.zotero.observability.DiagnosticLog
import java.util.concurrent.CancellationException
import org.json.JSONObject

/**
 * The wiring for taking margin stamps back out of Zotero's notes.
 *
 * [ZoteroNoteMarginStamps] does the cleaning of a note; this gathers what it needs, keeps a
 * [Ledger] of which notes were already checked, and brings the stored records up to date after.
 */
object MarginStampZoteroNotes {

    /** Name of the preferences file the [Ledger] is kept in. */
    const val PREFS: String = "zotero_note_stamps"

    private val running = MarginStampNotes.Running()

    /** The ledger kept in [prefs] through [MarginStampNotes]'s store. */
    fun ledger(prefs: SharedPreferences) = Ledger(MarginStampNotes.store(prefs))

    /**
     * Records, for every thematic note whose content hash is that of [before], the step from that
     * hash to the hash of [after]. [records] maps each account to its note record.
     */
    suspend fun rememberInStep(
        before: String, after: String,
        records: Map<String, ThemeZoteroNoteRecord>,
        maker: ThemeZoteroSend.Maker,
        ledger: Ledger,
    ) {
        if (records.isEmpty()) return
        val style = maker.style()
        val from = maker.contentHash(before, style)
        // Both hashes use the same style, so they stay comparable with the hash stored on a
        // record.
        val to = maker.contentHash(after, style)
        for ((account, record) in records) {
            // Only accounts whose record still holds the hash of the old text get a step.
            if (record.contentHash == from) {
                ledger.setInStep(Ledger.InStep(from, to), account, record.key)
            }
        }
    }

    /**
     * What this work keeps per note: the digest of the stamps a note was last checked against, and
     * for the thematic note the content-hash step of its last recorded write.
     */
    class Ledger(private val store: MarginStampNotes.Store) {

        /** The digest this note was last checked against, or null. */
        fun checked(shape: ZoteroNoteMarginStamps.Shape, account: String, key: String): String? =
            store.get(CHECKED + id(shape, account, key))

        /** Records [digest] as checked for this note. */
        fun setChecked(digest: String, shape: ZoteroNoteMarginStamps.Shape, account: String, key: String) =
            store.set(CHECKED + id(shape, account, key), digest)

        /** The recorded step of the thematic note, or null when none is stored or it cannot be read. */
        fun inStep(account: String, key: String): InStep? {
            val json = store.get(IN_STEP + id(ZoteroNoteMarginStamps.Shape.THEME, account, key))
                ?: return null
            val o = runCatching { JSONObject(json) }.getOrNull() ?: return null
            // A missing or empty "from" or "to" counts as no step, just as unreadable JSON does.
            val from = o.optString("from").takeIf(String::isNotEmpty) ?: return null
            val to = o.optString("to").takeIf(String::isNotEmpty) ?: return null
            return InStep(from, to)
        }

        /** Stores [step] for the thematic note, or clears it when null. */
        fun setInStep(step: InStep?, account: String, key: String) = store.set(
            IN_STEP + id(ZoteroNoteMarginStamps.Shape.THEME, account, key),
            step?.let { JSONObject().put("from", it.from).put("to", it.to).toString() },
        )

        data class InStep(val from: String, val to: String)

        /** [id] is shared by the ledger's keys and the running guard in [clean]. */
        companion object {
            // The id combines shape, account and key, so one note key has separate entries for
            // each shape.
            internal fun id(shape: ZoteroNoteMarginStamps.Shape, account: String, key: String) =
                MarginStampNotes.id(shape.ledgerKind, account, key)

            const val CHECKED = "zotero.noteMarginStamps.checked."
            const val IN_STEP = "zotero.noteMarginStamps.inStep."
        }
    }

    /**
     * What [themeNote] needs about the thematic note: its stored records, how to read it, its
     * maker, where a write of it goes, and an optional resend to run first.
     */
    class ThemeNote(
        val records: ThemeZoteroSend.Records,
        val read: suspend () -> ThemeZoteroSend.Read?,
        val maker: ThemeZoteroSend.Maker,
        val writer: ThemeZoteroNoteWriter,
        val resend: ThemeMarginStampResend? = null,
    )

    /**
     * Cleans margin stamps out of Zotero's copy of the thematic note. Returns null when there was
     * nothing to do or the clean did not complete.
     */
    suspend fun themeNote(
        found: List<String>, account: String,
        theme: ThemeNote,
        ledger: Ledger,
    ): ZoteroNoteMarginStamps.Outcome? {
        /**
         * With no stamps the ledger is not read, and no digest is recorded.
         */
        val quoted = MarginStampQuotation.downloadRecords(found)
        if (quoted.isEmpty()) return null
        val stored = theme.records.get() ?: return null
        val digest = MarginStampNotes.digest(quoted)
        // Already checked against this set of stamps.
        if (ledger.checked(ZoteroNoteMarginStamps.Shape.THEME, account, stored.key) == digest) {
            return null
        }
        // A waiting resend runs first; its failure is logged and the clean goes on.
        theme.resend?.takeIf { it.waiting }?.let { resend ->
            try {
                resend.resendIfWaiting()
            } catch (e: CancellationException) {
                throw e
            } catch (e: Exception) {
                DiagnosticLog.record(
                    "zotero-note",
                    "theme note not written again for a margin stamp: ${e::class.simpleName}",
                )
            }
        }
        // Read again, since the resend may have changed the record.
        val key = theme.records.get()?.key ?: return null
        val outcome = clean(quoted, ZoteroNoteMarginStamps.Shape.THEME, account, key, digest, ledger,
            { theme.writer.themeNote(key) },
            { html, version -> theme.writer.updateThemeNote(key, html, version) },
        ) ?: return null
        /**
         * Settled only for an outcome, so a skipped or failed clean leaves the stored step in
         * place.
         */
        settle(outcome, key, quoted, account, theme, ledger)
        return outcome
    }

    /**
     * Brings the stored record of the thematic note up to date after a clean: the new version and
     * html hash when the write landed on the known version, and the step's target hash when the
     * note, read back, hashes to it.
     */
    private suspend fun settle(
        outcome: ZoteroNoteMarginStamps.Outcome, key: String, stamps: List<String>,
        account: String, theme: ThemeNote,
        ledger: Ledger,
    ) {
        // The step is read and then cleared before anything else, so it is used at most once. It
        // is dropped even when the record is gone or now names another note.
        val step = ledger.inStep(account, key)
        ledger.setInStep(null, account, key)
        val record = theme.records.get() ?: return
        // Nothing to settle when the record now names another note.
        if (record.key != key) return
        // What the note now holds, when it still exists.
        val html = when (outcome) {
            is ZoteroNoteMarginStamps.Outcome.Cleaned -> outcome.html
            is ZoteroNoteMarginStamps.Outcome.Clean -> outcome.html
            ZoteroNoteMarginStamps.Outcome.Gone -> null
        }
        // Updated only while the record still has the version the write changed.
        var updated = record
        var moved = false
        // A record with no version is treated as matching the version the write started from.
        if (outcome is ZoteroNoteMarginStamps.Outcome.Cleaned && (updated.version == null || updated.version == outcome.from)) {
            updated = updated.copy(version = outcome.to, sentHtmlHash = ThemeZoteroSync.htmlHash(outcome.html))
            moved = true
        }
        // The step's target hash is taken only when the note read back hashes to it.
        if (step != null && html != null && updated.contentHash == step.from) {
            // The note is read back only when its html may no longer hold any of the stamps. Its
            // text is hashed with the maker's current style.
            if (!ZoteroNoteMarginStamps.mayHold(stamps, html)) {
                theme.read()?.let { read ->
                    val created = theme.maker.contentHash(read.text, theme.maker.style())
                    if (created == step.to) {
                        updated = updated.copy(contentHash = step.to)
                        moved = true
                    }
                }
            }
        }
        // The record is written only when something changed, so an untouched record is never
        // rewritten.
        if (moved) {
            theme.records.set(updated)
        }
    }

    /**
     * Cleans margin stamps out of a paper's card note and its highlights note, each skipped once
     * it was checked. Returns the outcomes of the notes that were cleaned.
     */
    suspend fun paperNotes(
        stamps: suspend () -> List<String>, account: String,
        fileId: String, groupId: String?,
        cards: PaperCardZoteroSend.Records,
        notesKey: String?,
        writer: PaperCardNoteWriter,
        ledger: Ledger,
    ): List<ZoteroNoteMarginStamps.Outcome> {
        if (account.isEmpty()) return emptyList()
        // Notes already checked are left out before the stamps are fetched.
        val card = PaperCardZoteroSend.record(fileId, account, cards)?.let { record ->
            val checked = ledger.checked(ZoteroNoteMarginStamps.Shape.CARD, account, record.key)
            // Any recorded digest leaves the note out, not only one equal to the digest of these
            // stamps, so a card or highlights note is checked at most once.
            record.takeIf { checked == null }
        }
        val highlights = notesKey?.takeIf(String::isNotEmpty)?.let { key ->
            val checked = ledger.checked(ZoteroNoteMarginStamps.Shape.HIGHLIGHTS, account, key)
            key.takeIf { checked == null }
        }
        if (card == null && highlights == null) return emptyList()
        // The stamps are fetched only when at least one note is still unchecked.
        val found = MarginStampQuotation.downloadRecords(stamps())
        if (found.isEmpty()) return emptyList()
        val digest = MarginStampNotes.digest(found)
        val outcomes = mutableListOf<ZoteroNoteMarginStamps.Outcome>()
        if (card != null) {
            val key = card.key
            val outcome = clean(found, ZoteroNoteMarginStamps.Shape.CARD, account, key, digest, ledger,
                { writer.cardNote(key, groupId) },
                { html, version -> writer.updateCardNote(key, groupId, html, version) },
            )
            if (outcome != null) {
                // The new version is remembered only while the record still names this note at the
                // version the write changed.
                if (outcome is ZoteroNoteMarginStamps.Outcome.Cleaned) {
                    val recorded = PaperCardZoteroSend.record(fileId, account, cards)
                    if (recorded != null && recorded.key == key
                        && (recorded.version == null || recorded.version == outcome.from)) {
                        // A new record is stored with the same key and the version the write
                        // produced.
                        PaperCardZoteroSend.remember(
                            PaperCardZoteroSend.Record(key, outcome.to), fileId, account, cards,
                        )
                    }
                }
                outcomes += outcome
            }
        }
        if (highlights != null) {
            // The highlights note is read and written through the card-note calls, with its own
            // key.
            val outcome = clean(found, ZoteroNoteMarginStamps.Shape.HIGHLIGHTS, account, highlights, digest, ledger,
                { writer.cardNote(highlights, groupId) },
                { html, version -> writer.updateCardNote(highlights, groupId, html, version) },
            )
            if (outcome != null) outcomes += outcome
        }
        return outcomes
    }

    /**
     * Cleans one note, guarded so the same note is not cleaned twice at once. The digest is
     * recorded once the note was checked or found not writable; other failures are logged and
     * give null.
     */
    private suspend fun clean(
        stamps: List<String>,
        shape: ZoteroNoteMarginStamps.Shape,
        account: String, key: String, digest: String,
        ledger: Ledger,
        read: suspend () -> ThemeZoteroNoteState?,
        write: suspend (html: String, version: Int) -> Int?,
    ): ZoteroNoteMarginStamps.Outcome? {
        val kind = shape.ledgerKind
        val id = Ledger.id(shape, account, key)
        // The guard is held in this object, so it covers every caller in the process. When the
        // same note is already being cleaned, this returns null and leaves the ledger as it is.
        if (!running.start(id)) return null
        try {
            val outcome = ZoteroNoteMarginStamps.clean(stamps, read, shape, write)
            // The note changed during the clean; it is tried again on a later pass.
            if (outcome == null) {
                // The ledger is not updated, so the same digest is tried again.
                DiagnosticLog.record("zotero-note", "$kind note edited twice while a margin stamp was taken out; tried again later")
                return null
            }
            // Recorded for an unchanged note as well as a cleaned one, so a matching digest skips
            // the theme note next time.
            ledger.setChecked(digest, shape, account, key)
            if (outcome is ZoteroNoteMarginStamps.Outcome.Cleaned) {
                DiagnosticLog.record("zotero-note", "margin stamp taken out of a $kind note in Zotero")
            }
            return outcome
        } catch (e: CancellationException) {
            // Cancellation is rethrown so the coroutine stops instead of being logged as a failed
            // clean.
            throw e
        } catch (e: ZoteroForbiddenException) {
            // Not writable: recorded as checked so it is not tried again for this digest.
            ledger.setChecked(digest, shape, account, key)
            DiagnosticLog.record("zotero-note", "$kind note not writable; margin stamp left")
            return null
        } catch (e: Exception) {
            DiagnosticLog.record("zotero-note", "$kind note not cleaned of a margin stamp: ${e::class.simpleName}")
            return null
        } finally {
            // Released even on cancellation or failure, so a later pass can take the note again.
            running.finish(id)
        }
    }
}
