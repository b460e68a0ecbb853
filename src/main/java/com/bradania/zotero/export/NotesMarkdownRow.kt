package com.bradania.zotero.export

import android.graphics.RectF
import com.bradania.zotero.reader.AreaHighlightEdit

/**
 * The rendered markdown line(s) for one note bullet, shared by the note renderers.
 *
 * - sticky note: the text is the whole row, nothing under it.
 * - blank text on an area: an "(area highlight)" placeholder with the comment under it.
 *   For kinds other than highlight, a missing text counts as an area unless it is an
 *   underline.
 * - other blank text: the comment alone.
 * - otherwise: the quoted text, underlined or highlighted, with the comment under it.
 */
object NotesMarkdownRow {
    /**
     * May this highlight export as an area? Only a highlight without rects or with
     * the real area shape.
     */
    fun isArea(kind: String, rects: List<RectF>): Boolean =
        kind == "highlight" && (rects.isEmpty() || AreaHighlightEdit.hasAreaShape(rects))

    fun lines(
        kind: String,
        text: String?,
        isArea: Boolean,
        comment: String?,
        link: String,
    ): List<String> {
        return when {
            kind == "sticky_note" -> listOf("${text.orEmpty()}$link")
            text.isNullOrBlank() && (if (kind == "highlight") isArea else kind != "underline" && text == null) ->
                listOf("- (area highlight)$link") + under(comment)
            text.isNullOrBlank() -> listOfNotNull(comment?.let { "${it.replace("\n", "\n  ")}$link" })
            kind == "underline" -> listOf("- _${text}_$link") + under(comment)
            else -> listOf("- ==$text==$link") + under(comment)
        }
    }

    private fun under(comment: String?): List<String> =
        listOfNotNull(comment?.let { it.replace("\n", "\n    ") })
}
