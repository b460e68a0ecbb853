package com.bradania.zotero.reader

import android.content.Context
import java.io.File
import java.io.FileOutputStream
import java.io.IOException

/**
 * The built-in sample paper. The PDF is extracted from the assets into the app cache on first use
 * and reused after.
 */
object SamplePaper {
    private const val ASSET = "sample/bert-v1.pdf"
    private const val FILE_NAME = "sample.pdf"

    /**
     * The cache dir can be cleared by the system, so callers that need the file go through
     * ensureExtracted.
     */
    fun file(context: Context) = File(context.cacheDir, FILE_NAME)

    /** Extracts the sample PDF from the assets into the cache dir on first call; reuses it after. */
    fun ensureExtracted(context: Context): File {
        val out = file(context)
        if (!out.exists()) {
            // The copy goes to a temp file of its own that is renamed into place, so a partial copy is
            // never reused and two first uses at once don't take each other's file.
            val tmp = File.createTempFile(FILE_NAME, null, out.parentFile)
            try {
                // Both streams are closed by use even when the copy throws.
                context.assets.open(ASSET).use { input -> FileOutputStream(tmp).use { input.copyTo(it) } }
                if (!tmp.renameTo(out)) throw IOException("Could not move $tmp to $out")
            } finally {
                tmp.delete()
            }
        }
        return out
    }

    /** True for the sample paper's cache copy. */
    fun isSample(context: Context, file: File): Boolean = runCatching {
        // canonicalPath resolves symlinks and can throw an IOException; on failure the comparison
        // falls back to absolute paths.
        file.canonicalPath == file(context).canonicalPath
    }.getOrElse { file.absolutePath == file(context).absolutePath }

    /** A read-only [OpenPaper] for the sample: no library key, no item key, [OpenPaper.isSample] set. */
    fun paper(context: Context) = OpenPaper(
        file = ensureExtracted(context),
        documentId = null,
        filehash = null,
        title = "Sample paper",
        isSample = true,
    )
}
