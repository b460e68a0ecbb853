package com.bradania.zotero.ink

import androidx.compose.ui.geometry.Offset
import org.json.JSONArray
import org.json.JSONObject

/**
 * Reading-bucket, note and PDF ink strokes as the wire objects of the shared
 * `sidecar` JSON document. Each point carries `x`/`y` coordinates plus
 * optional timing (`t`) and pressure (`p`).
 */

/**
 * Parses a stored `sidecar` document into per-bucket strokes. An empty
 * `space` label is read as null.
 */
fun parseReadingBuckets(doc: ByteArray): Map<Long, ReadingBucket> {
    val root = JSONObject(doc.toString(Charsets.UTF_8))
    val arr = root.optJSONArray("reading") ?: return emptyMap()
    val out = mutableMapOf<Long, ReadingBucket>()
    for (bucketObj in arr.objects()) {
        val bucket = bucketObj.getLong("bucket")
        // A bucket with no strokes array is dropped, not stored empty.
        val strokes = bucketObj.optJSONArray("strokes") ?: continue
        val space = bucketObj.optString("space").takeIf { it.isNotEmpty() }
        // An absent key gives null. A present non-numeric value reads as NaN.
        val anchorWidth = if (bucketObj.has("anchorWidth")) bucketObj.optDouble("anchorWidth")
            else null
        out[bucket] = ReadingBucket(bucket, space, anchorWidth, strokes.objects().map { it.toStroke() })
    }
    return out
}

private fun JSONArray.objects(): List<JSONObject> =
    (0 until length()).map { getJSONObject(it) }

fun inkPointsJson(points: List<InkPoint>): JSONArray =
    JSONArray(points.map { JSONObject().put("x", it.x).put("y", it.y).put("t", it.t).put("p", it.pressure) })

/**
 * A missing id or points array throws. Colour, width, time and pressure default to opaque black,
 * 2, 0 and 0.5.
 */
fun JSONObject.toStroke(): StoredStroke {
    val pts = getJSONArray("points").objects()
    return StoredStroke(
        id = getString("id"),
        color = parseWireColor(optString("color", "#000000ff")),
        widthDp = optDouble("width", 2.0).toFloat(),
        points = pts.map { Offset(it.getDouble("x").toFloat(), it.getDouble("y").toFloat()) },
        times = pts.map { it.optDouble("t", 0.0).toFloat() },
        pressures = pts.map { it.optDouble("p", 0.5).toFloat() }
    )
}

/** Sidecar wire colour is RGBA hex (`#rrggbbaa`); app pens are ARGB ints. */
fun wireColor(argb: Int): String =
    "#%02x%02x%02x%02x".format(
        argb shr 16 and 0xff, argb shr 8 and 0xff, argb and 0xff, argb ushr 24 and 0xff
    )

fun parseWireColor(hex: String): Int {
    val h = hex.removePrefix("#")
    if (h.length != 8) return android.graphics.Color.BLACK
    // Eight hex digits can exceed Int range, so parse as Long. Non-hex text, or any length other
    // than eight, gives black.
    val v = h.toLongOrNull(16) ?: return android.graphics.Color.BLACK
    // Wire order is RRGGBBAA, so alpha is the low byte and moves to the top: "#ff000080" gives
    // 0x80FF0000.
    val a = (v and 0xff).toInt()
    val r = ((v shr 24) and 0xff).toInt()
    val g = ((v shr 16) and 0xff).toInt()
    val b = ((v shr 8) and 0xff).toInt()
    return (a shl 24) or (r shl 16) or (g shl 8) or b
}

/** Map of zotero note key → its strokes, from a sidecar document. */
fun parseNoteStrokes(doc: ByteArray): Map<String, List<StoredStroke>> {
    val root = JSONObject(doc.toString(Charsets.UTF_8))
    val arr = root.optJSONArray("notes") ?: return emptyMap()
    val out = mutableMapOf<String, List<StoredStroke>>()
    for (noteObj in arr.objects()) {
        val note = noteObj.optString("note").takeIf { it.isNotEmpty() } ?: continue
        val strokes = noteObj.optJSONArray("strokes") ?: continue
        out[note] = strokes.objects().mapNotNull {
            // Skip malformed entries rather than wedging a note on one bad stroke.
            runCatching { it.toStroke() }.getOrNull()
        }
    }
    return out
}

/**
 * Stored PDF ink from a sidecar document: strokes per zero-based `pageIndex`.
 */
fun parsePageStrokes(doc: ByteArray): Map<Int, List<StoredStroke>> =
    parsePdfSurface(doc).pages

fun parsePdfSurface(doc: ByteArray): PdfSurface {
    val root = JSONObject(doc.toString(Charsets.UTF_8))
    // A missing array replays nothing.
    val arr = root.optJSONArray("pdf") ?: return PdfSurface(0, emptyMap())
    val out = mutableMapOf<Int, List<StoredStroke>>()
    for (entry in arr.objects()) {
        val index = entry.getInt("pageIndex")
        // A page with no strokes array stays in the map with an empty list. One malformed stroke
        // throws out of the whole parse.
        out[index] = entry.optJSONArray("strokes")?.objects()?.map { it.toStroke() }.orEmpty()
    }
    // The count is array entries, so duplicate pageIndex entries are counted even though the later
    // one replaces the earlier in the map.
    return PdfSurface(arr.length(), out)
}
