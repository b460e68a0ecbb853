package com.bradania.zotero.zotero

import com.bradania.zotero.cite.styles.CitationStyle

/**
 * Sends a theme to its Zotero note, or brings an edited note back into the theme.
 *
 * Every decision is [ThemeZoteroSync]'s. This class reads the theme, asks for the decision and
 * carries it out, saving the record through [records] after each write.
 */
class ThemeZoteroSend(
    private val theme: Theme,
    private val records: Records,
    private val writer: ThemeZoteroNoteWriter,
    private val maker: Maker,
    private val now: () -> Long = System::currentTimeMillis,
) {
    interface Theme {
        /** Puts [text] away before it is replaced. */
        suspend fun keep(text: String, nowMillis: Long)

        /** Reads the theme. Null when there is no theme to send. */
        suspend fun read(): Read?

        /** Replaces [base] with [text]; false when the theme no longer holds [base]. */
        suspend fun replace(base: String, text: String): Boolean
    }

    /** The text on the theme right now and whether it can be written to. */
    data class Read(val text: String, val editable: Boolean)

    interface Maker {
        /** The note's HTML for [text] in [style]. */
        suspend fun render(text: String, style: CitationStyle): String

        /** A hash of [text] together with the [style] it is rendered in. */
        suspend fun contentHash(text: String, style: CitationStyle): String

        /** The style the note is made to follow. */
        fun style(): CitationStyle

        suspend fun merge(text: String, noteHtml: String): ThemeZoteroSync.Merged
    }

    /**
     * A null analytics name means the result is not reported.
     */
    enum class Result(val analytics: String?) {
        /** The note was created by this send. */
        CREATED("created"),

        /** The note was already there, and was rewritten. */
        UPDATED("rewritten"),

        /** The note there had been edited, so another note was written beside it. */
        CREATED_BESIDE_EDITED("created_beside_edited"),

        /** There was nothing to change. */
        UP_TO_DATE("up_to_date"),

        /** The edited note was brought into the theme. */
        IMPORTED("imported"),

        /** Both the theme and the note were edited. */
        BOTH_EDITED("both_edited"),

        /** The record was dropped. */
        FORGOTTEN("forgotten"),

        /** Nothing was done. */
        NOTHING(null),

        /** The theme changed under the bringing in, so it was not replaced. */
        BUSY(null),

        /** The merge would remove most of the theme, so it was held back. */
        HELD("held"),

        /** The note's references were edited. */
        REFERENCES_EDITED(null);

        /**
         * Only results that changed the theme or wrote beside an edited note take a reading.
         */
        val takesReading: Boolean
            get() = this == IMPORTED || this == CREATED_BESIDE_EDITED

        companion object {
            fun of(outcome: ThemeZoteroNoteSend.Outcome) = when (outcome) {
                ThemeZoteroNoteSend.Outcome.CREATED -> CREATED
                ThemeZoteroNoteSend.Outcome.UPDATED -> UPDATED
                ThemeZoteroNoteSend.Outcome.CREATED_BESIDE_EDITED -> CREATED_BESIDE_EDITED
            }
        }
    }

    interface Records {
        fun get(): ThemeZoteroNoteRecord?

        fun set(record: ThemeZoteroNoteRecord?)
    }

    /**
     * Looks at the note of an editable theme that has a record and acts on what the open should
     * do. An up-to-date result is reported as [Result.NOTHING].
     */
    suspend fun check(): Result {
        val record = records.get() ?: return Result.NOTHING
        // A theme that cannot be written to is never brought in or forgotten.
        val read = theme.read()?.takeIf { it.editable } ?: return Result.NOTHING
        val text = read.text
        val hash = maker.contentHash(text, maker.style())
        val note = writer.themeNote(record.key)
        val result = when (ThemeZoteroSync.onOpen(ThemeZoteroSync.decide(record, hash, note?.version))) {
            ThemeZoteroSync.OnOpen.FORGET -> {
                records.set(null)
                return Result.FORGOTTEN
            }
            // The decision can ask to bring in a note that is no longer there; that case does
            // nothing.
            ThemeZoteroSync.OnOpen.BRING_IN -> bringIn(note ?: return Result.NOTHING, record, text, hash)
            ThemeZoteroSync.OnOpen.SAY_BOTH_EDITED -> return Result.BOTH_EDITED
            ThemeZoteroSync.OnOpen.NOTHING -> return Result.NOTHING
        }
        // An up-to-date note is not news on open, so it is reported as NOTHING rather than
        // UP_TO_DATE.
        return if (result == Result.UP_TO_DATE) Result.NOTHING else result
    }

    /**
     * Writes the theme to its note, bringing an edited note in first where that is due. Null when
     * there is no theme to send.
     */
    suspend fun send(): Result? {
        val read = theme.read() ?: return null
        val content = read.text
        val style = maker.style()
        val hash = maker.contentHash(content, style)
        val picked = records.get()
        var rewrite = false
        // Stays null without a record, and is null when the note is gone.
        var current: Int? = null
        if (picked != null) {
            val note = writer.themeNote(picked.key)
            current = note?.version
            when (ThemeZoteroSync.onSend(ThemeZoteroSync.decide(picked, hash, current))) {
                ThemeZoteroSync.OnSend.REWRITE_IF_CHANGED -> rewrite = true
                // With no note left, or a theme that cannot be written to, this falls through to a
                // plain write.
                ThemeZoteroSync.OnSend.BRING_IN -> if (note != null && read.editable) {
                    val brought = bringIn(note, picked, content, hash)
                    // A held merge falls through to a plain write.
                    if (brought != Result.HELD) return brought
                }
                ThemeZoteroSync.OnSend.WRITE -> Unit
            }
        }

        val rendered = maker.render(content, style)
        val written = ThemeZoteroSync.htmlHash(rendered)
        // Only a REWRITE_IF_CHANGED decision may skip the write, and only when the HTML rendered
        // now matches what the record says was written.
        if (rewrite && picked != null && ThemeZoteroSync.isUpToDate(picked, written)) {
            // The HTML is unchanged but the text hash may differ, so the hash is refreshed to keep
            // later decisions from seeing an edit.
            if (picked.contentHash != hash) records.set(picked.copy(contentHash = hash))
            return Result.UP_TO_DATE
        }

        val (sent, outcome) = ThemeZoteroNoteSend.write(rendered, picked, current, writer)
        // The note's record after a write always holds the hashes of this text and of the HTML
        // just written.
        records.set(sent.copy(contentHash = hash, sentHtmlHash = written))
        return Result.of(outcome)
    }

    /** Merges [note] into the theme's [content] and records the note's version. */
    private suspend fun bringIn(
        note: ThemeZoteroNoteState,
        record: ThemeZoteroNoteRecord,
        content: String,
        hash: String,
    ): Result {
        val merged = maker.merge(content, note.html)
        // Returns before anything is kept, replaced or recorded.
        if (merged.removesMost) return Result.HELD
        val brought = merged.text
        if (brought != content) {
            // The text read is put away before it is replaced.
            theme.keep(content, now())

            // The text is already put away when this fails, but the record is left as it was, so
            // the next open or send decides again.
            if (!theme.replace(base = content, text = brought)) return Result.BUSY

            val style = maker.style()
            // The theme now holds the merged text, so both hashes are taken from it rather than
            // from what was read.
            val advanced = maker.contentHash(brought, style)
            records.set(
                record.copy(
                    version = note.version,
                    contentHash = advanced,
                    sentHtmlHash = ThemeZoteroSync.htmlHash(maker.render(brought, style)),
                ),
            )
            return Result.IMPORTED
        }
        // The merge changed nothing, so only the note's version advances; the next decision will
        // not ask to bring this note in again.
        records.set(record.copy(version = note.version, contentHash = hash))

        val style = maker.style()
        val rendered = maker.render(content, style)
        // Checked after the record is saved, so reporting edited references does not hold back the
        // version update.
        if (ThemeZoteroSync.referencesEdited(note.html, rendered, null)) return Result.REFERENCES_EDITED
        return Result.UP_TO_DATE
    }

    companion object {
        /** The active account's id, when it holds tokens. */
        fun signedInAccountId(): String? =
            AccountStore.activeId?.takeIf { AccountStore.tokens(it) != null }
    }
}
