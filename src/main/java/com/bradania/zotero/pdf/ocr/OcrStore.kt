package com.bradania.zotero.pdf.ocr

import android.content.Context
import com.bradania.zotero.util.AtomicFiles
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import kotlin.io.deleteRecursively
import kotlin.io.readText
import kotlin.io.writeText

/**
 * The device's OCR text layers, one small JSON file per scanned PDF, keyed by the item's content
 * hash. Lives under the account's no-backup directory.
 */
class OcrStore(val directory: File) {

    /**
     * The file name is the content hash plus ".json", so one item's layer is always one file in
     * this directory.
     */
    fun file(contentSha1: String): File = File(directory, "$contentSha1.json")

    /** The saved layer for `contentSha1`, or `null` when nothing is recorded. A corrupt file reads
     * as absent, and is removed so the same unreadable bytes are not re-parsed every time. Pages to
     * read again are dropped on read by [OcrScriptChooser.withoutPagesToReadAgain]. */
    fun load(contentSha1: String): OcrTextLayer? {
        val stored = file(contentSha1)
        if (!stored.isFile) return null
        // Both a thrown exception while reading or decoding and a null result count as corrupt.
        val decoded = runCatching { OcrLayerCodec.decodeEnvelope(stored.readText(), contentSha1) }.getOrNull()
        if (decoded == null) stored.delete()
        return decoded?.let { OcrScriptChooser.withoutPagesToReadAgain(it) }
    }

    /** Persists `layer` under `contentSha1`, replacing anything already there. */
    fun save(layer: OcrTextLayer, contentSha1: String, now: Long = System.currentTimeMillis()) {
        // Any failure while saving is swallowed, so callers cannot tell whether the layer reached
        // disk.
        runCatching {
            directory.mkdirs()
            val target = file(contentSha1)
            val json = OcrLayerCodec.encodeEnvelope(layer, contentSha1, now)
            // When the atomic write reports failure, the JSON is written in place inside
            // AtomicFiles.locked instead.
            if (!AtomicFiles.writeText(target, json)) AtomicFiles.locked(target) { target.writeText(json) }
        }
    }

    fun hasStored(contentSha1: String): Boolean = file(contentSha1).isFile

    fun remove(contentSha1: String) {
        file(contentSha1).delete()
    }

    fun removeAll() {
        // This also removes the directory itself; save recreates it with mkdirs before writing.
        directory.deleteRecursively()
    }

    /** Bytes the stored files take on disk. Subdirectories are not counted. */
    fun totalSize(): Long =
        directory.listFiles().orEmpty().filter(File::isFile).sumOf(File::length)

    companion object {
        fun forActiveAccount(context: Context): OcrStore =
            OcrStore(accountDirectory(context, AccountStore.activeIdOrAnonymous))

        fun accountDirectory(context: Context, userId: String): File =
            File(context.noBackupFilesDir, "accounts/$userId/ocr")
    }
}
