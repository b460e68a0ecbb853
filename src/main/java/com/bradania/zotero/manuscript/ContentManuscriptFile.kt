/*
 * Reads a content-URI manuscript through the resolver. One query for size and last-modified time
 * builds the stamp, and an input stream supplies the bytes.
 */
package com.bradania.zotero.manuscript

import android.content.ContentResolver
import android.net.Uri
import android.provider.DocumentsContract
import android.provider.OpenableColumns
import com.bradania.zotero.companion.FileStamp
import com.bradania.zotero.companion.ManuscriptFile
import java.io.FileNotFoundException

/**
 * Wraps a `content://` manuscript: there is no path, so the metadata and the read go through
 * the [ContentResolver].
 */
internal class ContentManuscriptFile(
    private val resolver: ContentResolver,
    private val uri: Uri,
    override val displayName: String,
) : ManuscriptFile {

    /**
     * Exceptions from the query or the cursor become null through runCatching, and so does a null
     * cursor or an empty result.
     */
    override fun stamp(): FileStamp? = runCatching {
        resolver.query(uri, arrayOf(OpenableColumns.SIZE, DocumentsContract.Document.COLUMN_LAST_MODIFIED), null, null, null)
            ?.use { cursor ->
                if (!cursor.moveToFirst()) return@use null
                val sizeIndex = cursor.getColumnIndex(OpenableColumns.SIZE)
                val modifiedIndex = cursor.getColumnIndex(DocumentsContract.Document.COLUMN_LAST_MODIFIED)
                val size = if (sizeIndex >= 0 && !cursor.isNull(sizeIndex)) cursor.getLong(sizeIndex) else -1L
                val modified = if (modifiedIndex >= 0 && !cursor.isNull(modifiedIndex)) cursor.getLong(modifiedIndex) else 0L
                // Absent or null columns fall back to -1 and 0. Only when both are missing is
                // there no stamp, so size 10 with no date gives FileStamp(10, 0).
                if (size < 0 && modified == 0L) null else FileStamp(size, modified)
            }
    }.getOrNull()

    @Throws(FileNotFoundException::class)
    override fun read(): ByteArray =
        resolver.openInputStream(uri)?.use { it.readBytes() } ?: throw FileNotFoundException(displayName)
}
