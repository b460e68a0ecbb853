/*
 * Represents one bundle annotation and serializes it to an org.json object for export.
 */
package com.bradania.zotero.export

import org.json.JSONArray
import org.json.JSONObject

/** One annotation from the active bundle. */
data class BundleNote(
    val id: String,
    val itemId: String,
    val kind: String,
    val page: Int,
    val sectionPath: List<String>,
    val blockId: String?,
    val text: String?,
    val comment: String?,
    val color: String,
    val createdAt: String,
    val zoteroSelectUri: String?,
    val bradaniaUri: String,
) {
    /**
     * Highlights, underlines and images count as quotes; any other kind, including unrecognized
     * strings, does not.
     */
    val isQuote: Boolean get() = kind == "highlight" || kind == "underline" || kind == "image"

    /**
     * putOpt omits keys whose value is null, so a missing blockId, text, comment or select URI
     * leaves no key; both URI keys are spelled with uppercase URI.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("id", id)
        .put("itemId", itemId)
        .put("kind", kind)
        .put("page", page)
        .put("sectionPath", JSONArray(sectionPath))
        .putOpt("blockId", blockId)
        .putOpt("text", text)
        .putOpt("comment", comment)
        .put("color", color)
        .put("createdAt", createdAt)
        .putOpt("zoteroSelectURI", zoteroSelectUri)
        .put("bradaniaURI", bradaniaUri)
}
