package com.bradania.zotero.annotations

import com.bradania.zotero.zotero.ZoteroNotFoundException

import org.json.JSONObject

/**
 * [SortIndexRepair.Writer] backed by the sync engine's Zotero client.
 */
internal class AnnotationSyncEngineRepairWriter(
    private val engine: AnnotationSyncEngine,
) : SortIndexRepair.Writer {
    override suspend fun patch(key: String, index: String, version: Int) {
        // The patch body carries only annotationSortIndex; version is handed to the client
        // unchanged.
        engine.client.patchItem(
            key,
            JSONObject().put("annotationSortIndex", index),
            version,
            engine.groupId,
        )
    }

    /** null only when the item is not found — any other failure propagates. */
    override suspend fun reread(key: String): SortIndexRepair.Item? =
        try {
            val item = engine.client.fetchItem(key, engine.groupId)
            // Wraps the freshly fetched key, version and data so the caller works from the item's
            // current state.
            SortIndexRepair.Item(item.key, item.version, item.data)
        } catch (e: ZoteroNotFoundException) {
            null
        }
}
