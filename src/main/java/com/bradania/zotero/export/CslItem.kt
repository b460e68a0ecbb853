/*
 * Holds one bibliography entry and turns it into a CSL-JSON object, adding x- keys that carry
 * Zotero and bradania identifiers. The data class keeps the fields, toJson builds the output, and
 * Name holds one author.
 */
package com.bradania.zotero.export

import kotlin.collections.firstOrNull
import org.json.JSONArray
import org.json.JSONObject

/** CSL-JSON item. */
data class CslItem(
    val id: String,
    val type: String,
    val title: String,
    val author: List<Name>,
    val year: Int?,
    val doi: String?,
    val url: String?,
    val zoteroItemKey: String?,
    val zoteroGroupId: String?,
    val zoteroSelectUri: String?,
    val bradaniaFileId: String,
) {
    /** First author's family name, or the literal name when there is no family name. */
    val firstAuthorFamily: String?
        get() = author.firstOrNull()?.let { it.family ?: it.literal }

    /** Keys in a fixed order; absent optionals are omitted, never null. */
    fun toJson(): JSONObject = JSONObject().apply {
        put("id", id)
        put("type", type)
        put("title", title)
        put("author", JSONArray().apply {
            // Each Name becomes an object with only its non-null parts, and an empty author list
            // still writes an empty array.
            author.forEach { n ->
                put(JSONObject()
                    .putOpt("family", n.family).putOpt("given", n.given).putOpt("literal", n.literal))
            }
        })
        // Year 2021 becomes {"date-parts":[[2021]]}, and a null year leaves out the issued key.
        year?.let { put("issued", JSONObject().put("date-parts", JSONArray().put(JSONArray().put(it)))) }
        putOpt("DOI", doi)
        putOpt("url", url)
        putOpt("x-zotero-item-key", zoteroItemKey)
        putOpt("x-zotero-group-id", zoteroGroupId)
        putOpt("x-zotero-select-uri", zoteroSelectUri)
        // This field is non-null, so it is always written.
        put("x-bradania-file-id", bradaniaFileId)
    }

    data class Name(val family: String? = null, val given: String? = null, val literal: String? = null)
}
