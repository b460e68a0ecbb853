package com.bradania.zotero.annotations

import org.json.JSONArray
import org.json.JSONObject

// The annotations one accepted change invalidates: each with its CURRENT
// geometry and its stored StructuralAnchor, if any. Pure decoding of the JSON
// wire shape.
data class AnchorSubject(
    val id: String,
    val kind: String, // reading annotation wire kind
    val positions: List<AnnotationPosition>,
    val anchor: StructuralAnchor?, // null when the annotation has no stored anchor
    val text: String? = null,
    val glyphs: AnchorGlyphs? = null
) {
    companion object {
        fun parseAll(bytes: ByteArray): List<AnchorSubject> {
            // Malformed JSON, a non-object element or a missing localId throws instead of being
            // skipped.
            val array = JSONArray(String(bytes, Charsets.UTF_8))
            return (0 until array.length()).map { index ->
                val item = array.getJSONObject(index)
                val anchorJson = item.optJSONObject("anchor")
                AnchorSubject(
                    id = item.getString("localId"),
                    kind = item.optString("kind"),
                    positions = parsePositions(item.optJSONArray("positions")),
                    anchor = anchorJson?.let { StructuralAnchor.fromWireJson(it) },
                    // Null when absent, JSON null or empty.
                    text = if (item.isNull("text")) null else item.optString("text").takeIf { it.isNotEmpty() },
                    glyphs = AnchorGlyphs.fromJson(item.optJSONObject("glyphs"))
                )
            }
        }
    }
}
