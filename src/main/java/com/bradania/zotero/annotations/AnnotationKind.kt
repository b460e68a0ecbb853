package com.bradania.zotero.annotations

/** The annotation types this editor knows how to render/edit. */
object AnnotationKind {
    const val HIGHLIGHT = "highlight"
    const val UNDERLINE = "underline"
    const val STICKY_NOTE = "sticky_note"
    const val TEXT = "text"
    const val IMAGE = "image"

    // Default highlight color: the yellow family's color.
    val DEFAULT_ARGB = HighlightFamily.YELLOW.argb

    /**
     * Used only through defaultArgb, for underlines.
     */
    const val DEFAULT_UNDERLINE_ARGB = -13207072

    // The two user-editable kinds; "image" is also point-anchored but has no editable body.
    val BODY_IN_TEXT = setOf(STICKY_NOTE, TEXT)

    // The kinds that are shown.
    val VISIBLE = setOf(HIGHLIGHT, UNDERLINE, STICKY_NOTE, TEXT, IMAGE)

    /**
     * Any kind other than underline, including unknown strings, gets the highlight default.
     */
    fun defaultArgb(kind: String): Int =
        if (kind == UNDERLINE) DEFAULT_UNDERLINE_ARGB else DEFAULT_ARGB

    fun isTextMarkup(kind: String): Boolean = kind == HIGHLIGHT || kind == UNDERLINE

    // Sticky/text/image are anchored at a visual position, not to a text range.
    fun isPointAnchored(kind: String): Boolean = kind == STICKY_NOTE || kind == TEXT || kind == IMAGE
}
