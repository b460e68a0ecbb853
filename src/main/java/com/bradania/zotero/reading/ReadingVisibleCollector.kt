/*
 * Collects pairs of on-screen item ids and an integer. Each time, it maps the ids to the visible
 * translation units of the session, then pumps the session with an overview of all the file's
 * reading items.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.translation.ReadingTranslationSession
import com.bradania.zotero.translation.ReadingTranslationState
import kotlinx.coroutines.flow.FlowCollector

/** Marks the on-screen units visible and pumps the translation session. */
internal class ReadingVisibleCollector(
    private val translationSession: ReadingTranslationSession,
    private val translation: ReadingTranslationState,
    private val fileId: String,
    private val items: List<ReadingItem>?,
) : FlowCollector<Pair<List<String>, Int>> {
    override suspend fun emit(value: Pair<List<String>, Int>) {
        // The integer half of each pair is ignored.
        val (ids, _) = value
        translationSession.visible = translation.visibleUnits(ids)
        // Null items become an empty list, so the pump still runs.
        val bodies = ReadingTranslationSession.overview(items.orEmpty())
        translationSession.pump(fileId, bodies)
    }
}
