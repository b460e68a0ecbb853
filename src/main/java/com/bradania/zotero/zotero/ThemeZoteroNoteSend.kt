package com.bradania.zotero.zotero

/** Orchestration of a theme-origin live-Zotero write: update the known standalone note in place
 *  guarded by its version, or create a new standalone note. */
object ThemeZoteroNoteSend {

    /** What `write` did. */
    enum class Outcome {
        /** A fresh standalone note was created. */
        CREATED,
        /** The existing record was updated in place (its version continues). */
        UPDATED,
        /** The record was edited: the existing note was left untouched and the
         *  snapshot was saved to a NEW sibling note beside it. */
        CREATED_BESIDE_EDITED
    }

    /** Write the current config as a standalone Zotero note and report what happened.
     *  With no record or no [current] version a new note is created. Else the record is updated in
     *  place when its stored version is unknown or matches [current]; a mismatch or a version
     *  conflict during the update saves beside it instead of overwriting it. */
    suspend fun write(
        html: String,
        over: ThemeZoteroNoteRecord?,
        current: Int?,
        writer: ThemeZoteroNoteWriter
    ): Pair<ThemeZoteroNoteRecord, Outcome> {
        var edited = over != null && current != null
        // Update in place only when the stored version is unknown or equals current.
        if (over != null && current != null && (over.version == null || over.version == current)) {
            try {
                // current is passed as the expected version, since the stored one is null or equal
                // to it.
                val version = writer.updateThemeNote(over.key, html, current)
                if (version != null) return ThemeZoteroNoteRecord(over.key, version) to Outcome.UPDATED
                // The note was deleted or trashed — fall through to create a fresh one.
                edited = false
            } catch (_: ZoteroConflictException) {
                // Edited under us between the read and the write — fall through to save-beside.
            }
        }
        // Reached with no record, no current version, a deleted note, a version mismatch or a
        // conflict; a failure here propagates.
        val created = writer.createThemeNote(html)
        // edited marks a record that still exists but was not updated, whatever the cause.
        return ThemeZoteroNoteRecord(created.first, created.second) to
            if (edited) Outcome.CREATED_BESIDE_EDITED else Outcome.CREATED
    }
}
