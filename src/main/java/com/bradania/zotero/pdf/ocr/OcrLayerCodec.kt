/*
 * Converts a recognised text layer to JSON and back, and wraps it in an envelope with the format
 * versions, the PDF hash and a save time. encodeEnvelope builds on encode, and decodeEnvelope
 * checks the envelope fields before passing the inner "layer" object to decode. Coordinates and
 * confidence are rounded to two decimals, so a decoded layer can differ slightly from the encoded
 * one.
 */
package com.bradania.zotero.pdf.ocr

import kotlin.math.abs
import kotlin.math.roundToLong
import org.json.JSONArray
import org.json.JSONObject

/**
 * Persists the [OcrTextLayer] as JSON. The cache is keyed by the PDF's content hash and discarded
 * when the [SCHEMA_VERSION] or [RECOGNIZER_VERSION] the blob was built with no longer matches the
 * code that decodes it.
 */
internal object OcrLayerCodec {

  fun encodeEnvelope(layer: OcrTextLayer, contentSha1: String, savedAt: Long): String =
    JSONObject()
      .put("schemaVersion", SCHEMA_VERSION)
      .put("recognizerVersion", RECOGNIZER_VERSION)
      .put("contentSha1", contentSha1)
      .put("savedAt", savedAt)
      .put("layer", encode(layer))
      .toString()

  /** Returns null when [json] was built from different bytes or by a different schema or recognizer. */
  fun decodeEnvelope(json: String, contentSha1: String): OcrTextLayer? {
    // Malformed JSON makes the org.json constructor throw JSONException rather than return null,
    // so callers must catch it.
    val envelope = JSONObject(json)
    if (envelope.optString("contentSha1") != contentSha1) return null
    // A missing version field reads as -1, which never equals the current constants, so envelopes
    // without versions are rejected.
    if (envelope.optInt("schemaVersion", -1) != SCHEMA_VERSION) return null
    if (envelope.optInt("recognizerVersion", -1) != RECOGNIZER_VERSION) return null
    // A missing "layer" object throws here, even after every check has passed.
    return decode(envelope.getJSONObject("layer"))
  }

  fun encode(layer: OcrTextLayer): JSONObject = JSONObject()
    .put("pageCount", layer.pageCount)
    .put(
      "pages",
      JSONArray().apply {
        for (page in layer.pages) put(
          JSONObject()
            .put("pageIndex", page.pageIndex)
            .put(
              "lines",
              JSONArray().apply {
                // Bounds and edges pass through round(), so minX 12.3456 is stored as 12.35.
                // Confidence is widened to Double first so it rounds the same way.
                for (line in page.lines) put(
                  JSONObject()
                    .put("text", line.text)
                    .put("minX", line.minX.round())
                    .put("minY", line.minY.round())
                    .put("maxX", line.maxX.round())
                    .put("maxY", line.maxY.round())
                    .put("vertical", line.vertical)
                    .put("charEdges", JSONArray().apply { for (edge in line.charEdges) put(edge.round()) })
                    .put("confidence", line.confidence.toDouble().round()),
                )
              },
            ),
        )
      },
    )
    .put("languages", JSONArray(layer.languages))

  /**
   * Missing pages, lines or charEdges arrays decode as empty, vertical defaults to false and
   * confidence to 0. The fields pageIndex, text, the four bounds and pageCount are required and
   * throw JSONException if absent.
   */
  fun decode(obj: JSONObject): OcrTextLayer {
    val pages = obj.optJSONArray("pages") ?: JSONArray()
    val decodedPages = (0 until pages.length()).map { p ->
      val pageObj = pages.getJSONObject(p)
      val lines = pageObj.optJSONArray("lines") ?: JSONArray()
      OcrPage(
        pageIndex = pageObj.getInt("pageIndex"),
        lines = (0 until lines.length()).map { l ->
          val lineObj = lines.getJSONObject(l)
          val edges = lineObj.optJSONArray("charEdges") ?: JSONArray()
          OcrLine(
            text = lineObj.getString("text"),
            minX = lineObj.getDouble("minX"),
            minY = lineObj.getDouble("minY"),
            maxX = lineObj.getDouble("maxX"),
            maxY = lineObj.getDouble("maxY"),
            vertical = lineObj.optBoolean("vertical", false),
            charEdges = (0 until edges.length()).map { e -> edges.getDouble(e) },
            confidence = lineObj.optDouble("confidence", 0.0).toFloat(),
          )
        },
      )
    }
    val langs = obj.optJSONArray("languages")
    // Pages are sorted by pageIndex, so the order they were stored in does not matter.
    return OcrTextLayer(
      pageCount = obj.getInt("pageCount"),
      pages = decodedPages.sortedBy { it.pageIndex },
      languages = if (langs != null) (0 until langs.length()).map { langs.getString(it) } else emptyList(),
    )
  }

  // Page-space points are stored at 0.01pt granularity; non-finite values are stored as 0.
  private fun Double.round(): Double =
    if (abs(this) <= Double.MAX_VALUE) (this * 100).roundToLong() / 100.0 else 0.0

  /**
   * Changing either constant makes every stored envelope decode to null, since decodeEnvelope
   * compares them exactly.
   */
  private const val SCHEMA_VERSION = 1

  private const val RECOGNIZER_VERSION = 1
}
