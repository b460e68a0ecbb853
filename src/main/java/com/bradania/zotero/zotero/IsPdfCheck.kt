/*
 * Returns ZoteroFileTransfer.isPdfFile's answer for the given file, unchanged.
 */
package com.bradania.zotero.zotero

import java.io.File

private suspend fun checkIsPdf(pdf: File): Boolean =
    ZoteroFileTransfer.isPdfFile(pdf)
