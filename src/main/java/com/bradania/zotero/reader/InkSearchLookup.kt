package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.handwriting.HandwritingSearch
import com.bradania.zotero.search.LibraryTextIndex
import java.io.File

// Ink-search lookup for a reader's file. Delegates to the recognized-ink
// index lookup (LibraryTextIndex.searchInk); empty when handwriting search
// isn't available (gated by HandwritingSearch.isAvailable).
internal class InkSearchLookup(
    private val context: Context,
    private val file: File,
) {
    /**
     * Results are limited to this reader's file, matched by its absolute path.
     */
    suspend operator fun invoke(query: String): List<LibraryTextIndex.InkHit> {
        // Availability is checked first, so the index is never opened when handwriting search is
        // off.
        if (!HandwritingSearch.isAvailable(context)) return emptyList()
        // Fresh instance per call.
        return LibraryTextIndex(context).searchInk(query, file.absolutePath)
    }
}
