package com.bradania.zotero.annotations

import org.json.JSONArray

/**
 * Resolve where a reading-mode markup highlight's range lands in a block. A block-relative
 * stored anchor is authoritative when its block is known.
 *
 * Outcomes: `null` (suppress the mark) when the anchored block is known but is not this one —
 * its range only counts within that block's own text; the clamped anchor range (or `null` if
 * nothing is left after clamping) when the anchor is in this block; and re-anchoring from the
 * block's geometry when the anchored block has no stored range, or when there is no usable anchor.
 *
 * Pure: no Android types.
 */
fun readingMarkupRange(
    blockId: String,
    textLength: Int,
    anchorBlockId: String?,
    anchorRange: IntRange?,
    knownBlock: (String) -> Boolean,
    geometry: () -> IntRange?,
): IntRange? = when {
    anchorBlockId != null && knownBlock(anchorBlockId) ->
        if (anchorBlockId != blockId) null
        else if (anchorRange == null) geometry()
        else {
            val start = maxOf(0, anchorRange.first)
            // IntRange is inclusive, so last + 1 gives an exclusive end, clamped to the text. For
            // example, 5..20 in a 10-char block becomes 5 until 10.
            val end = minOf(textLength, anchorRange.last + 1)
            // A range wholly outside the block clamps to nothing and suppresses the mark; it does
            // not fall back to geometry.
            if (end > start) start until end else null
        }
    else -> geometry()
}

/** Flow-local x/y position dicts in their wire shape. */
internal fun parsePositions(array: JSONArray?): List<AnnotationPosition> {
    if (array == null) return emptyList()
    return (0 until array.length()).map { index ->
        val json = array.getJSONObject(index)
        // getJSONObject/getDouble throw on a missing key, so one malformed entry fails the whole
        // list instead of being skipped.
        val topLeft = json.getJSONObject("top_left")
        val bottomRight = json.getJSONObject("bottom_right")
        AnnotationPosition(
            topLeftX = topLeft.getDouble("x"),
            topLeftY = topLeft.getDouble("y"),
            bottomRightX = bottomRight.getDouble("x"),
            bottomRightY = bottomRight.getDouble("y"),
            page = json.getInt("page"),
        )
    }
}

internal fun JSONArray?.ints(): List<Int> =
    if (this == null) emptyList() else (0 until length()).map(this::optInt)

internal fun JSONArray?.strings(): List<String> =
    if (this == null) emptyList() else (0 until length()).map(this::optString)
