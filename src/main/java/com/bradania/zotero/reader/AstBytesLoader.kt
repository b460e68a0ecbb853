package com.bradania.zotero.reader

import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.ReadingAstCache
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The document's AST bytes, taken from [ReadingAstCache]. */
internal class AstBytesLoader(private val doc: OpenPdfDocument, private val structure: ReaderStructure) {
    /** Loads the AST bytes on the default dispatcher. Preview bytes go to `astPreview` while it runs,
     *  and the preview is cleared again once loading ends, also on failure. */
    suspend fun load(): ByteArray = withContext(Dispatchers.Default) {
        // The finally clears the preview even when loading fails or the coroutine is cancelled.
        try {
            ReadingAstCache.astJson(
                doc, structure.fileId, structure.pdfFile, structure.cacheDir,
            ) { left -> structure.astPreview.value = left }
        } finally {
            // Any preview left from a partial load is dropped here, so it never outlives the load.
            structure.astPreview.value = null
        }
    }
}
