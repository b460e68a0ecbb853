package com.bradania.zotero.reader

import androidx.compose.ui.geometry.Offset
import com.bradania.zotero.annotations.AnnotationKind
import com.bradania.zotero.annotations.StoredHighlight

/**
 * The notes attached to text-markup rows: a markup row's comment is its note. This object finds
 * those notes among the rows and places their markers on the page.
 *
 * All of it is pure: rows in, rows (or a point) out. Opening an editor, loading the pages and
 * writing to disk are the screen's business.
 */
internal object MarkupNotes {

    /** How far below the top of a tall rect a note's marker sits. */
    const val AREA_DROP = 6f

    /** How far above the bottom of an underline's rect a note's marker sits. */
    const val UNDERLINE_RISE = 1.5f

    /** Whether the row is a text markup (highlight, underline and the like). */
    fun isMarkup(row: StoredHighlight): Boolean = AnnotationKind.isTextMarkup(row.kind)

    /**
     * Where a note's marker is drawn — page, and a point on the line it comments — or null when no
     * markup row has a rect to attach to.
     *
     * The markup row on the lowest page is taken, and the first of its rects places the marker.
     */
    fun anchor(rows: List<StoredHighlight>): Pair<Int, Offset>? {
        // Rows that are not markup never anchor a marker. On a tie for the lowest page, the
        // earliest such row in the list wins.
        val row = rows.filter { isMarkup(it) }.minByOrNull { it.pageIndex } ?: return null
        val rect = row.pageRects.firstOrNull() ?: return null
        // Corners may come in either order. The larger y is taken as the top, so y grows upward
        // here.
        val left = minOf(rect.left, rect.right)
        val top = maxOf(rect.top, rect.bottom)
        val bottom = minOf(rect.top, rect.bottom)
        // An underline's marker sits just above the rect's bottom; a tall rect gets it a little
        // below its top, anything else at its middle.
        val y = if (row.kind == "underline") bottom + UNDERLINE_RISE
            else if (top - bottom > 24f) top - AREA_DROP else (top + bottom) / 2f

        // The marker sits at the rect's left edge.
        return row.pageIndex to Offset(left, y)
    }

    /**
     * The part of a row shown as its note. A markup row's own text is the excerpt it marks, so for
     * a markup only the comment is the note; any other row uses its text.
     */
    fun body(row: StoredHighlight): String? = if (isMarkup(row)) row.comment else row.text

    /**
     * A blank or whitespace-only comment does not count as a note.
     */
    private fun StoredHighlight.hasNote(): Boolean = isMarkup(this) && !comment.isNullOrBlank()

    /** The note each markup row carries, keyed by the row's id. */
    fun notesByMarkup(highlights: List<StoredHighlight>): Map<String, StoredHighlight> {
        // Ids keep the order they were first seen in, even when a later row for that id replaces
        // the held one.
        val map = LinkedHashMap<String, StoredHighlight>()
        for (row in highlights) {
            if (!row.hasNote()) continue
            // The strict < keeps the earliest row when two share the lowest page.
            val held = map[row.id]
            // With several rows for one id, the one on the lowest page is kept.
            if (held == null || row.pageIndex < held.pageIndex) map[row.id] = row
        }
        return map
    }

    /** The row with the given id that carries a note, taking the lowest page, or null. */
    fun noteFor(markupId: String, highlights: List<StoredHighlight>): StoredHighlight? =
        highlights.filter { it.id == markupId && it.hasNote() }.minByOrNull { it.pageIndex }

    /** The markup row with the given id, taking the lowest page, or null. */
    fun markupFor(noteId: String, highlights: List<StoredHighlight>): StoredHighlight? =
        highlights.filter { it.id == noteId && isMarkup(it) }.minByOrNull { it.pageIndex }
}
