/*
 * Adapts the card-note writer interface onto ZoteroClient calls, passing the optional group id
 * through on every read, create and update.
 */
package com.bradania.zotero.ai

import com.bradania.zotero.zotero.ThemeZoteroNoteState
import com.bradania.zotero.zotero.ZoteroClient

/** Writes paper cards as Zotero notes through [ZoteroClient]. */
class ZoteroPaperCardWriter(private val client: ZoteroClient) : PaperCardNoteWriter {
    /**
     * Unpacks the client's note into version and HTML for ThemeZoteroNoteState, and a null note
     * stays null.
     */
    override suspend fun cardNote(key: String, groupId: String?): ThemeZoteroNoteState? =
        client.note(key, groupId)?.let { (version, html) -> ThemeZoteroNoteState(version, html) }

    /**
     * Every created card note is tagged "Bradania card".
     */
    override suspend fun createCardNote(html: String, parentKey: String?, groupId: String?): Pair<String, Int> =
        client.createTaggedNote(html, parentKey, listOf("Bradania card"), groupId)

    /**
     * Returns the client's nullable result unchanged, with the caller's expected version passed
     * along.
     */
    override suspend fun updateCardNote(key: String, groupId: String?, html: String, version: Int): Int? =
        client.replaceNote(key, html, version, groupId)
}
