package com.bradania.zotero.handoff

import java.io.File

/**
 * A view of a `.rectolyread` package: the manifest and each paper's PDF, annotation snapshot
 * and guide as files.
 */
class StudentHandoffPlan(
    val root: File,
    val manifest: StudentHandoffManifest,
    val papers: List<Paper>,
    /** Number of manifest entries whose files were missing. */
    val missing: Int,
) {
    /**
     * Because this is a data class, equality compares every field, including the File paths and
     * the nullable annotations and guide.
     */
    data class Paper(
        val fileId: String,
        val title: String,
        val pdf: File,
        val sha1: String,
        /** The annotation snapshot; null when this paper carried none. */
        val annotations: File?,
        val guide: File?,
        val annotationCount: Int,
        val inkPages: Int,
    )

    /** Papers whose fileId is not in [taken]. */
    fun untaken(taken: Set<String>): List<Paper> = papers.filter { it.fileId !in taken }
}
