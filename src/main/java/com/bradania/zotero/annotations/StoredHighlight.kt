package com.bradania.zotero.annotations

import android.graphics.RectF
import com.bradania.zotero.text.CjkText
import kotlin.ranges.IntRange

/**
 * A stored annotation: its kind, color, text, page and [pageRects], plus optional presentation
 * metadata ([createdAt] / [comment] / [fontSize] / [rotation]), its text anchor ([anchorBlockId] /
 * [anchorRange] / [address] / [glyphCharacters]) and author and sync details.
 */
data class StoredHighlight(
    val id: String,
    val kind: String,
    val colorArgb: Int,
    /** The marked text or body; may be null. */
    val text: String?,
    /** The recorded conflict kind for this annotation, or null when there is none. */
    val conflictKind: String?,
    val pageIndex: Int,
    val pageRects: List<RectF>,
    val createdAt: String? = null,
    val comment: String? = null,
    val fontSize: Double? = null,
    val rotation: Double? = null,
    val anchorBlockId: String? = null,
    val anchorRange: IntRange? = null,
    val authorName: String? = null,
    /** The profile id belonging to [authorName]. */
    val authorProfileId: String? = null,
    /** The record's last modification date. */
    val lastModified: String? = null,
    /** The remote item key. */
    val remoteKey: String? = null,
    val address: AnchorGlyphs? = null,
    val glyphCharacters: List<IntRange>? = null,
) {
    /** True for kinds listed in [AnnotationKind.BODY_IN_TEXT]. */
    val bodyInText: Boolean get() = kind in AnnotationKind.BODY_IN_TEXT

    /** [text] as shown: raw for body-in-text kinds, with collapsed spaces otherwise. */
    val displayText: String? get() = text?.let { if (bodyInText) it else CjkText.collapseSpaces(it) }

    /** The trimmed [comment], blank as none; always null for sticky notes. */
    val readerNote: String?
        get() {
            // Sticky notes return null here even when comment holds text, so no reader note is
            // shown for them.
            if (kind == "sticky_note") return null
            // Whitespace is trimmed before the empty check, so a null comment or "  " both give
            // null, and " see p. 4 " gives "see p. 4".
            return comment?.trim()?.takeIf { it.isNotEmpty() }
        }
}
