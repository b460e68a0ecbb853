package com.bradania.zotero.export

import java.time.Instant
import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

/**
 * The notes bundle: the exported items and their notes. The schema is versioned.
 */
data class NotesBundle(
    val schemaVersion: Int = CURRENT_SCHEMA_VERSION,
    val exportedAt: Instant,
    val source: String,
    val items: List<CslItem>,
    val notes: List<BundleNote>,
) {
    /** The notes of one item that share a section path. */
    data class Section(val path: List<String>, val notes: List<BundleNote>)

    /** The item's notes grouped by section path, in order of first appearance. */
    fun sections(itemId: String): List<Section> =
        notes.filter { it.itemId == itemId }
            .groupBy { it.sectionPath }
            .map { (path, list) -> Section(path, list) }

    /**
     * Items and notes keep their list order. exportedAt is written as ISO-8601 text by
     * Instant.toString.
     */
    @Throws(JSONException::class)
    fun toJson(): JSONObject = JSONObject()
        .put("schemaVersion", schemaVersion)
        .put("exportedAt", exportedAt.toString())
        .put("source", source)
        .put("items", JSONArray().apply { items.forEach { put(it.toJson()) } })
        .put("notes", JSONArray().apply { notes.forEach { put(it.toJson()) } })

    companion object {
        // Only a default for new bundles. toJson writes whatever version the bundle carries.
        const val CURRENT_SCHEMA_VERSION = 1
    }
}
