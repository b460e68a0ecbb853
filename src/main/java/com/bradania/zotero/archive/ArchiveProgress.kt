/*
 * Progress snapshot: completed out of total, with the current item's label.
 */
package com.bradania.zotero.archive

data class ArchiveProgress(val completed: Int, val total: Int, val currentLabel: String)
