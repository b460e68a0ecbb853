package com.bradania.zotero.ai

import com.bradania.zotero.zotero.ThemeZoteroNoteState

/**
 * Paper Card writer가 Zotero child note를 다루기 위한 최소 계약.
 */
interface PaperCardNoteWriter {
    suspend fun cardNote(key: String, groupId: String?): ThemeZoteroNoteState?
    suspend fun createCardNote(html: String, parentKey: String?, groupId: String?): Pair<String, Int>
    /**
     * Each update takes the caller's current note version and returns an Int.
     */
    suspend fun updateCardNote(key: String, groupId: String?, html: String, version: Int): Int?
}
