package com.bradania.zotero.reader

/**
 * A quoted passage of a note, with the pages it belongs to, an optional comment and its source.
 */
data class NotePassage(
    val quote: String?,
    val pages: List<Int>,
    /** The user's own comment beside the quote, if any. */
    val comment: String? = null,
    val source: NoteSource? = null,
) {
    /** True when both the quote and the comment are null or blank. */
    val isEmpty: Boolean
        get() = quote.isNullOrBlank() && comment.isNullOrBlank()
}
