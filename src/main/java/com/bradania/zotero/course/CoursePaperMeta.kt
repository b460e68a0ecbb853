package com.bradania.zotero.course

import org.json.JSONArray
import org.json.JSONObject

/**
 * Course overlay for one paper, read from its JSON sidecar.
 *
 * `id`, `field`, `title` and `fieldOrder` are required: a sidecar
 * missing any of them is rejected by [parse] rather than half-applied.
 */
data class CoursePaperMeta(
    val id: String,
    val field: String,
    val fieldOrder: Int,
    val title: String,
    val authors: List<String>,
    val venue: String,
    /** Publication year, null when the sidecar omits it. */
    val year: Int?,
    val doi: String,
    val license: String,
    val licenseURL: String,
    val licenseStatementURL: String,
    val pages: Int,
    /** First page outside the course reading; null when absent or not
     *  positive. */
    val readUpToPage: Int?,
    /** Question set name, `"standard"` when the sidecar omits it. */
    val questionSet: String,
    val attribution: String,
    val figureCreditsChecked: String,
) {
    val courseField: CourseField? get() = CourseField.fromWire(this.field)

    companion object {
        fun parse(text: String): CoursePaperMeta? {
            // Text that is not a JSON object yields null instead of throwing.
            val o = runCatching { JSONObject(text) }.getOrNull() ?: return null
            // optString gives "" for an absent key, so missing, empty and whitespace-only values
            // all reject the sidecar.
            val id = o.optString("id").trim().ifEmpty { return null }
            val field = o.optString("field").trim().ifEmpty { return null }
            val title = o.optString("title").trim().ifEmpty { return null }
            // Only presence is checked; a non-numeric fieldOrder still passes and becomes 0
            // through optInt.
            if (!o.has("fieldOrder")) {
                return null
            }
            // Blank author entries are dropped, and a missing or non-array authors value gives an
            // empty list.
            val authors = o.optJSONArray("authors")?.let { a ->
                (0 until a.length()).mapNotNull { a.optString(it).trim().ifEmpty { null } }
            }.orEmpty()
            // An explicit JSON null for year or readUpToPage is treated like an absent key.
            return CoursePaperMeta(
                id = id,
                field = field,
                fieldOrder = o.optInt("fieldOrder"),
                title = title,
                authors = authors,
                venue = o.optString("venue"),
                year = if (o.has("year") && !o.isNull("year")) o.optInt("year") else null,
                doi = o.optString("doi"),
                license = o.optString("license"),
                licenseURL = o.optString("licenseURL"),
                licenseStatementURL = o.optString("licenseStatementURL"),
                pages = o.optInt("pages"),
                readUpToPage = if (o.has("readUpToPage") && !o.isNull("readUpToPage"))
                    o.optInt("readUpToPage").takeIf { it > 0 } else null,
                questionSet = o.optString("questionSet", "standard"),
                attribution = o.optString("attribution"),
                figureCreditsChecked = o.optString("figureCreditsChecked"),
            )
        }
    }
}
