package com.bradania.zotero.library

import android.content.Context
import android.net.Uri
import java.io.File
import java.io.FileOutputStream

/**
 * Copies the file a SAF picker handed us into the given staged target.
 *
 * Returns false when the picker URI has no readable stream; otherwise the
 * whole content is copied into [staged] and true is returned.
 */
internal fun copyPickedFile(context: Context, uri: Uri, staged: File): Boolean {
    val input = context.contentResolver.openInputStream(uri) ?: return false
    // Both streams close even if the copy throws; the error propagates, and an existing staged
    // file is overwritten.
    input.use { FileOutputStream(staged).use { output -> input.copyTo(output) } }
    return true
}
