package com.bradania.zotero.pdf

import com.bradania.zotero.text.CjkText

object SelectionText {
    /**
     * Marker character dropped from quoted text; it is skipped when mapping the
     * remaining characters back to their page boxes.
     */
    private const val MARKER = '\uFFFE'

    fun quoted(
        raw: String,
        start: Int,
        count: Int,
        pageBoxes: FloatArray?,
    ): String {
        // Page boxes line up with the raw text only when its length matches
        // the character count.
        val text = if (MARKER in raw) raw.replace(MARKER.toString(), "") else raw
        // A negative start also drops the boxes; only spaces are collapsed.
        if (pageBoxes == null || start < 0 || raw.length != count) {
            return CjkText.collapseSpaces(text)
        }
        // No marker was removed, so text and raw share indices.
        if (text.length == raw.length) {
            return CjkText.collapseSpaces(text) { i -> box(pageBoxes, start + i) }
        }
        // text[j] came from raw[origin[j]].
        val origin = IntArray(text.length)
        var j = 0
        for (k in raw.indices) {
            // Raw of a, MARKER, b gives text "ab" and origin [0, 2].
            if (raw[k] != MARKER) origin[j++] = k
        }
        return CjkText.collapseSpaces(text) { i -> box(pageBoxes, start + origin[i]) }
    }

    /**
     * The box of glyph [i] as left, top, right, bottom.
     * @return null for a box outside [pageBoxes] or an empty box.
     */
    private fun box(
        pageBoxes: FloatArray,
        i: Int,
    ): FloatArray? {
        // Four floats per glyph: glyph 3 occupies indices 12 to 15.
        val at = i * 4
        if (at < 0 || at + 4 > pageBoxes.size) return null
        val left = pageBoxes[at]
        val top = pageBoxes[at + 1]
        val right = pageBoxes[at + 2]
        val bottom = pageBoxes[at + 3]
        // Zero-width, zero-height or inverted boxes give null; bottom must exceed top.
        if (right <= left || bottom <= top) return null
        return floatArrayOf(left, top, right, bottom)
    }
}
