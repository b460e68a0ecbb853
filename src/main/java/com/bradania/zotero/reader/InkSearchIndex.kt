package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.handwriting.HandwritingIndexer
import com.bradania.zotero.search.LibraryTextIndex
import java.io.File

/**
 * The open paper's handwriting in the library text index: find searches it, and brings the
 * paper's ink pages up to date first.
 */
internal object InkSearchIndex {
    /** Ink pages of [pdf] whose recognised text holds [query]. */
    suspend fun search(context: Context, pdf: File, query: String): List<LibraryTextIndex.InkHit> =
        // The index keys ink pages by the PDF's absolute path (see HandwritingIndexer.sources).
        LibraryTextIndex(context.applicationContext).searchInk(query, pdf.absolutePath)

    /** Recognises the paper's changed ink pages; returns how many were freshly read. */
    suspend fun build(context: Context, pdf: File): Int =
        HandwritingIndexer.refresh(context, pdf).recognized
}
