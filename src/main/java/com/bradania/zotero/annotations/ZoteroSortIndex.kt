/*
 * Builds a sortable text key for a Zotero annotation from its page index and position, in the form
 * "page|offset|top". Rects or path points are reduced to one anchor box, and the key's top field
 * is the page height minus that box's fourth value. stamp reads annotationPosition from a JSON
 * body, gets the page height from a PageHeights source and writes the key into that body under
 * FIELD.
 */
package com.bradania.zotero.annotations

import kotlin.math.floor
import org.json.JSONArray
import org.json.JSONObject

object ZoteroSortIndex {

    const val FIELD = "annotationSortIndex"

    fun forRects(
        pageIndex: Int,
        rects: List<DoubleArray>,
        pageHeight: Double?,
        offset: Int = 0
    ): String {
        val anchor = topMostRect(rects) ?: boundingRect(rects)
        return format(pageIndex, anchor, pageHeight, offset)
    }

    fun forPaths(
        pageIndex: Int,
        paths: List<DoubleArray>,
        pageHeight: Double?,
        offset: Int = 0
    ): String =
        format(pageIndex, pathsBoundingRect(paths), pageHeight, offset)

    /** Parses a serialized Zotero annotationPosition JSON string. */
    fun forPositionJson(position: String, pageHeight: Double?, offset: Int = 0): String? {
        val obj = runCatching { JSONObject(position) }.getOrNull() ?: return null
        val pageIndex = obj.optInt("pageIndex", 0)
        numberPairs(obj.optJSONArray("rects"))
            .takeIf { it.isNotEmpty() }
            ?.let { return forRects(pageIndex, it, pageHeight, offset) }
        numberPairs(obj.optJSONArray("paths"))
            .takeIf { it.isNotEmpty() }
            ?.let { return forPaths(pageIndex, it, pageHeight, offset) }
        return null
    }

    /**
     * Adds the sort key derived from the body's annotationPosition, using the
     * page height supplied by [heights]. Returns the body unchanged when no
     * position is present or no key can be computed.
     */
    suspend fun stamp(body: JSONObject, heights: PageHeights): JSONObject {
        val positionJson = body.optString("annotationPosition").takeIf { it.isNotEmpty() }
            ?: return body
        // The position is parsed once here only to get the page index for the height lookup, and
        // forPositionJson parses it again.
        val pageIndex = runCatching { JSONObject(positionJson).optInt("pageIndex", 0) }
            .getOrDefault(0)
        val sortIndex = forPositionJson(positionJson, heights.heightPoints(pageIndex))
            ?: return body
        // put changes the passed body and returns that same object.
        return body.put(FIELD, sortIndex)
    }

    /**
     * True for null, empty or whitespace-only keys.
     */
    fun needsRepair(sortIndex: String?): Boolean = sortIndex.isNullOrBlank()

    private fun format(
        pageIndex: Int,
        anchor: DoubleArray?,
        pageHeight: Double?,
        offset: Int
    ): String {
        // Without an anchor or a positive height, the key is "page|000000|00000", and the given
        // offset is dropped.
        if (anchor == null || pageHeight == null || pageHeight <= 0.0) {
            return join(pageIndex, 0, 0)
        }
        // Example: pageHeight 792.0 and anchor[3] 700.4 give floor(91.6) = 91, so page 3 with
        // offset 0 yields "00003|000000|00091". Anchors above the page height clamp to 0.
        val top = floor((pageHeight - anchor[3]).coerceAtLeast(0.0)).toInt()
        return join(pageIndex, offset, top)
    }

    private fun join(pageIndex: Int, offset: Int, top: Int): String =
        "${pad(pageIndex, 5)}|${pad(offset, 6)}|${pad(top, 5)}"

    /**
     * Values longer than width keep only their first digits, so 1234567 at width 6 becomes
     * "123456".
     */
    private fun pad(value: Int, width: Int): String =
        value.toString().take(width).padStart(width, '0')

    private fun topMostRect(rects: List<DoubleArray>): DoubleArray? =
        rects.filter { it.size >= 4 }.maxByOrNull { it[3] }

    private fun boundingRect(rects: List<DoubleArray>): DoubleArray? {
        val valid = rects.filter { it.size >= 4 }
        if (valid.isEmpty()) return null
        return doubleArrayOf(
            valid.minOf { it[0] },
            valid.minOf { it[1] },
            valid.maxOf { it[2] },
            valid.maxOf { it[3] }
        )
    }

    /**
     * Each path is a flat x,y list, and an odd trailing value is skipped. The box starts at the
     * first path's first point.
     */
    private fun pathsBoundingRect(paths: List<DoubleArray>): DoubleArray? {
        val valid = paths.filter { it.size >= 2 }
        if (valid.isEmpty()) return null
        val out = doubleArrayOf(valid[0][0], valid[0][1], valid[0][0], valid[0][1])
        valid.forEach { path ->
            var i = 0
            while (i + 1 < path.size) {
                val x = path[i]
                val y = path[i + 1]
                if (x < out[0]) out[0] = x
                if (y < out[1]) out[1] = y
                if (x > out[2]) out[2] = x
                if (y > out[3]) out[3] = y
                i += 2
            }
        }
        return out
    }

    private fun numberPairs(array: JSONArray?): List<DoubleArray> {
        if (array == null) return emptyList()
        return (0 until array.length()).mapNotNull { index ->
            val pair = array.optJSONArray(index) ?: return@mapNotNull null
            // Entries that are not arrays are skipped, and non-numeric items become 0.0.
            DoubleArray(pair.length()) { pair.optDouble(it, 0.0) }
        }
    }

    interface PageHeights {
        suspend fun heightPoints(pageIndex: Int): Double?

        companion object {
            // Always returns null, so stamped keys get zero offset and top.
            val NONE: PageHeights = object : PageHeights {
                override suspend fun heightPoints(pageIndex: Int): Double? = null
            }
        }
    }
}
