/*
 * Carries one batch PDF's file plus optional citation metadata.
 */
package com.bradania.zotero.export

import java.io.File

/** One PDF in a batch. */
data class BatchPaper(
    val file: File,
    val title: String,
    val documentId: String? = null,
    val groupId: String? = null,
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val source: String? = null,
    val isSample: Boolean = false,
) {
    /**
     * Strips only a trailing lowercase ".pdf", so "a.PDF" stays "a.PDF".
     */
    val fileId: String get() = file.name.removeSuffix(".pdf")
}
