package com.bradania.zotero.archive

import java.io.File

/** A local annotation output paired with its PDF — the unit of archive work. */
class ArchiveCandidate(
    val fileId: String,
    val annotationFile: File,
    val pdfFile: File,
    val documentId: String?,
    val filehash: String?,
    val title: String?,
)
