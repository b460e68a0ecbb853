package com.bradania.zotero.ai

/**
 * Both trailing fields default to null, so notes without a highlight can omit them.
 */
data class OwnNote(
    val id: String,
    val fileId: String,
    val documentId: String?,
    val groupId: String?,
    val paperTitle: String,
    val page: Int,
    val note: String,
    val quote: String?,
    val kind: String,
    val isFromZotero: Boolean,
    /** The highlight this note is anchored to, if any. */
    val blockId: String? = null,
    /** The highlight's Zotero annotation key, if known. */
    val remoteAnnotationId: String? = null,
)
