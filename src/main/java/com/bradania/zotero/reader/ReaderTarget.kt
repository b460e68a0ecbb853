package com.bradania.zotero.reader

/**
 * A pending reader navigation target: [page] in [mode], optionally pointing at an
 * annotation, a block, a text range or a quote.
 */
data class ReaderTarget(
    val page: Int,
    val mode: NoteSource.Mode,
    val annotationId: String?,
    val blockId: String?,
    val range: IntRange?,
    /** The quoted text of the target, if any. */
    val quote: String?,
    /** The id of the matching remote annotation, or `null` when there is none. */
    val remoteAnnotationId: String? = null,
)
