/*
 * Writes the bytes to the file, replacing any existing content.
 */
package com.bradania.zotero.export

import java.io.File

internal suspend fun writeFileBytes(file: File, bytes: ByteArray) {
    file.writeBytes(bytes)
}
