package com.bradania.zotero.handwriting

import org.json.JSONArray
import org.json.JSONObject

/**
 * One recognized row of handwriting: [bounds] is the handwriting box in page coordinates,
 * [strokeIds] the strokes that formed it, [text] the best guess and [alternatives] the runners-up.
 */
data class RecognizedRow(
    val bounds: InkBox,
    val strokeIds: List<String>,
    val text: String,
    val alternatives: List<String>
) {

    /**
     * Bounds are written as [minX, minY, maxX, maxY]; fromJson reads them back by position, so
     * both orders must stay the same.
     */
    fun toJson(): JSONObject = JSONObject()
        .put("bounds", JSONArray(listOf(bounds.minX, bounds.minY, bounds.maxX, bounds.maxY)))
        .put("strokeIds", JSONArray(strokeIds))
        .put("text", text)
        .put("alternatives", JSONArray(alternatives))

    companion object {

        fun fromJson(o: JSONObject): RecognizedRow {
            // Bounds are required, and a missing or short array throws. Missing stroke ids,
            // alternatives or text become empty instead.
            val b = o.getJSONArray("bounds")
            val ids = o.optJSONArray("strokeIds")
            val alt = o.optJSONArray("alternatives")
            return RecognizedRow(
                bounds = InkBox(
                    b.getDouble(0).toFloat(),
                    b.getDouble(1).toFloat(),
                    b.getDouble(2).toFloat(),
                    b.getDouble(3).toFloat()
                ),
                strokeIds = (0 until (ids?.length() ?: 0)).map { ids!!.getString(it) },
                text = o.optString("text"),
                alternatives = (0 until (alt?.length() ?: 0)).map { alt!!.getString(it) }
            )
        }
    }
}
