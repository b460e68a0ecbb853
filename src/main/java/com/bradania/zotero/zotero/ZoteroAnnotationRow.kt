/*
 * Holds one mirrored Zotero annotation with a 1-based page, and derives what the app shows from
 * it: the preferred words, an opaque ARGB colour, and a StoredHighlight built by noteRow.
 */
package com.bradania.zotero.zotero

import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.text.CjkText

/** One annotation as Zotero stores it. */
data class ZoteroAnnotationRow(
    val key: String,
    val fileId: String,
    val kind: String,
    val page: Int,
    val text: String?,
    val comment: String?,
    val color: String,
    val sortIndex: String? = null,
) {
    // The first non-blank of the selected text and the comment, trimmed.
    val words: String get() = listOfNotNull(text, comment).firstNotNullOfOrNull { it.trim().ifEmpty { null } } ?: ""

    /** The selection with spaces collapsed, else the comment. */
    val displayWords: String
        get() {
            val selected = text?.trim().orEmpty()
            if (selected.isNotEmpty()) return CjkText.collapseSpaces(selected)
            return comment?.trim().orEmpty()
        }

    fun noteRow(): StoredHighlight {
        // Sticky notes keep their body in the comment, so it becomes the highlight text and the
        // comment is left null; the 1-based page goes back to a 0-based index.
        val isNote = kind == "sticky_note"
        return StoredHighlight(
            id = key,
            kind = kind,
            colorArgb = colorArgb,
            text = if (isNote) comment else text,
            conflictKind = null,
            pageIndex = (page - 1).coerceAtLeast(0),
            pageRects = emptyList(),
            comment = if (isNote) null else comment,
            remoteKey = key,
        )
    }

    val colorArgb: Int
        get() {
            val hex = color.removePrefix("#")
            // Only six hex digits are read; anything else falls back to opaque #ffd400, the same
            // as DEFAULT_COLOR. Example: #2ea8e5 gives 0x2EA8E5, and the 0xFF alpha byte makes it
            // 0xFF2EA8E5.
            if (hex.length != 6) return 0xFFFFD400.toInt()
            val rgb = hex.toIntOrNull(16) ?: return 0xFFFFD400.toInt()
            return (0xFF shl 24) or rgb
        }
}
