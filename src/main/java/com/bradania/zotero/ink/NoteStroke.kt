/*
 * Turns stored strokes into note strokes and writes them as JSON objects with the tool fixed to
 * pen.
 */
package com.bradania.zotero.ink

import org.json.JSONObject

data class NoteStroke(val id: String, val colorHex: String, val width: Double, val points: List<InkPoint>) {

    internal fun wire(): JSONObject = JSONObject()
        .put("id", id)
        .put("tool", "pen")
        .put("color", colorHex)
        .put("width", width)
        .put("points", inkPointsJson(points))

    companion object {
        // There is one point for each stored point. A missing time becomes 0.0 and a missing
        // pressure becomes 0.5. The id can be overridden, as a restore does with a fresh ulid.
        fun of(stored: StoredStroke, id: String = stored.id) = NoteStroke(
            id = id,
            colorHex = wireColor(stored.colorArgb),
            width = stored.width.toDouble(),
            points = stored.points.indices.map { i ->
                InkPoint(
                    x = stored.points[i].x.toDouble(),
                    y = stored.points[i].y.toDouble(),
                    t = stored.times.getOrNull(i)?.toDouble() ?: 0.0,
                    pressure = stored.pressures.getOrNull(i)?.toDouble() ?: 0.5,
                )
            },
        )
    }
}
