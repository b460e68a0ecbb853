package com.bradania.zotero.archive

import java.io.File

class ArchiveImportEntry(
    /** The archive file. */
    val source: File,
    val title: String,
    val archiveFileId: String,
    val documentId: String?,
    val annotationCount: Int,
    val hasInk: Boolean,
    /** The PDF the annotations will land under. */
    val targetPdf: File?,
    val match: ArchiveMatch,
    val mismatchedPdf: Boolean,
    /** Set for a file that would not read as an archive. */
    val problem: String?,
) {
    /**
     * Readability depends only on problem being null; match and targetPdf play no part.
     */
    val readable: Boolean get() = problem == null
    val matched: Boolean get() = match != ArchiveMatch.NONE
}
