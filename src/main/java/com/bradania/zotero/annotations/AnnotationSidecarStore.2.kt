package com.bradania.zotero.annotations

import android.graphics.RectF

import org.json.JSONObject

/**
 * Throws on malformed JSON or on a position missing top_left, bottom_right or page. A document
 * without "annotations" yields an empty list. Each annotation yields one entry per page it
 * touches.
 */
fun parseVisibleHighlights(doc: ByteArray): List<StoredHighlight> {
    val text = String(doc, Charsets.UTF_8)
    val root = JSONObject(text)
    val arr = root.optJSONArray("annotations") ?: return emptyList()
    val out = mutableListOf<StoredHighlight>()
    for (i in 0 until arr.length()) {
        val obj = arr.getJSONObject(i)
        if (obj.isLiveAnnotation().not()) continue
        val kind = obj.optString("kind")
        if (kind !in AnnotationKind.VISIBLE) continue
        val positions = obj.optJSONArray("positions") ?: continue
        val byPage = mutableMapOf<Int, MutableList<RectF>>()
        for (j in 0 until positions.length()) {
            val pos = positions.getJSONObject(j)
            val tl = pos.getJSONObject("top_left")
            val br = pos.getJSONObject("bottom_right")
            val page = pos.getInt("page") - 1  // sidecar pageIndex 0-based
            val rect = RectF(
                tl.getDouble("x").toFloat(), tl.getDouble("y").toFloat(),
                br.getDouble("x").toFloat(), br.getDouble("y").toFloat(),
            )
            byPage.getOrPut(page) { mutableListOf() }.add(rect)
        }
        val id = obj.optString("id")
        val color = obj.optJSONObject("color")
        val argb = if (color != null) {
            // Alpha is forced opaque and each channel is assumed to be 0..255; r=255, g=212, b=0
            // gives 0xFFFFD400.
            0xFF000000.toInt() or
                (color.optInt("r") shl 16) or
                (color.optInt("g") shl 8) or
                color.optInt("b")
        } else AnnotationKind.DEFAULT_ARGB
        val text = obj.optString("text").ifEmpty { null }
        val comment = obj.optString("comment").ifEmpty { null }
        val fontSize = if (obj.has("fontSize") && !obj.isNull("fontSize"))
            obj.optDouble("fontSize") else null
        val rotation = if (obj.has("rotation") && !obj.isNull("rotation"))
            obj.optDouble("rotation") else null
        // conflictKind is read only while pendingOp is "conflict"; otherwise it is null even when
        // present.
        val conflictKind = if (obj.optString("pendingOp") == "conflict")
            obj.optString("conflictKind").ifEmpty { null } else null
        val createdAt = obj.optString("createdAt").ifEmpty { null }
        val anchor = obj.optJSONObject("anchor")
        val blockID = anchor?.optString("blockID")?.ifEmpty { null }
        val range = anchor?.optJSONObject("range")?.let { r ->
            val loc = r.optInt("location")
            // End-exclusive: location 10 with length 5 covers 10..14.
            loc until (loc + r.optInt("length"))
        }
        val glyphs = AnchorGlyphs.fromJson(anchor?.optJSONObject("glyphs"))
        // An explicit JSON null and an empty string both read as absent.
        val authorName = if (obj.isNull("authorDisplayName")) null
            else obj.optString("authorDisplayName").ifEmpty { null }
        val profileId = if (obj.isNull("authorProfileId")) null
            else obj.optString("authorProfileId").ifEmpty { null }
        val lastModified = if (obj.isNull("lastModified")) null
            else obj.optString("lastModified").ifEmpty { null }
        val mendeleyId = if (obj.isNull("mendeleyId")) null
            else obj.optString("mendeleyId").ifEmpty { null }
        // Pages come out in first-seen order, and every entry for one annotation shares its id. An
        // empty positions array produces no entry.
        for ((pageIndex, pdfRects) in byPage) {
            out += StoredHighlight(id, kind, argb, text, conflictKind, pageIndex, pdfRects,
                createdAt, comment, fontSize, rotation, blockID, range, authorName,
                profileId, lastModified, mendeleyId, glyphs)
        }
    }
    return out
}
