package com.bradania.zotero.reader

/**
 * The remote state of one annotation: its `text`, `comment` and last-modified stamp.
 *
 * All three are nullable because an annotation carries whichever of them it has.
 */
internal data class RemoteAnnotationSnapshot(
    val text: String?,
    val comment: String?,
    val lastModified: String?,
)
