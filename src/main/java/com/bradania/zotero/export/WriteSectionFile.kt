/*
 * Writes text to a file, creating any missing parent directories first.
 */
package com.bradania.zotero.export

import java.io.File

internal suspend fun writeSectionFile(file: File, text: String) {
    // A bare file name has a null parent, so no directory is created.
    file.parentFile?.mkdirs()
    file.writeText(text)
}
