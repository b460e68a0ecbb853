/*
 * Replaces the staged file's contents with data, creating the file if absent.
 */
package com.bradania.zotero.zotero

import java.io.File

private suspend fun writeSidecarBytes(staged: File, data: ByteArray) {
    staged.writeBytes(data)
}
