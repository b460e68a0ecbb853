/*
 * Holds one item as returned by Zotero: its key, version, formatted bib and citation, raw data
 * fields and parsed date. parse turns a JSON array response into a list of these by calling of on
 * each element. of builds one item from a JSON object and rejects objects without a usable key.
 */
package com.bradania.zotero.cite.styles

import org.json.JSONArray
import org.json.JSONException
import org.json.JSONObject

class ZoteroFormattedItem(
    val key: String,
    val version: Int,
    val bib: String?,
    val citation: String?,
    val data: JSONObject,
    /** Taken from the item's `meta.parsedDate`. */
    val parsedDate: String?,
) {
    companion object {
        /** Parses a JSON array of items; malformed JSON throws. */
        @Throws(JSONException::class)
        fun parse(json: String): List<ZoteroFormattedItem> {
            val items = JSONArray(json)
            // Array elements that are not objects, and objects that of rejects, are skipped rather
            // than failing the whole list.
            return (0 until items.length()).mapNotNull { items.optJSONObject(it)?.let(::of) }
        }

        fun of(obj: JSONObject): ZoteroFormattedItem? {
            // A missing, non-string or empty key makes the item invalid, so it returns null.
            val key = CiteItemZotero.string(obj.opt("key"))?.takeIf { it.isNotEmpty() } ?: return null
            val meta = obj.optJSONObject("meta")
            return ZoteroFormattedItem(
                key = key,
                version = (obj.opt("version") as? Number)?.toInt()
                    ?: CiteItemZotero.string(obj.opt("version"))?.toIntOrNull() ?: 0,
                bib = obj.opt("bib") as? String,
                citation = obj.opt("citation") as? String,
                data = obj.optJSONObject("data") ?: JSONObject(),
                parsedDate = CiteItemZotero.string(meta?.opt("parsedDate")),
            )
        }
    }
}
