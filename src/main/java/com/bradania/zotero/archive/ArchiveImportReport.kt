/*
 * Holds an import run's applied count, annotation count and failure messages.
 */
package com.bradania.zotero.archive

class ArchiveImportReport(
    val applied: Int,
    val annotations: Int,
    val failures: List<String>,
)
