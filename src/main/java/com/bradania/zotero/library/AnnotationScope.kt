package com.bradania.zotero.library

/**
 * The identifiers used to decide whether a cached Zotero annotation belongs to the current
 * library scope.
 */
internal data class AnnotationScope(
    val fileIds: Set<String>,
    val documentIds: Set<String>,
) {
    /**
     * Either id matching is enough; a null id is skipped rather than matched.
     */
    fun contains(fileId: String?, documentId: String?): Boolean =
        (fileId != null && fileId in fileIds) || (documentId != null && documentId in documentIds)
}
