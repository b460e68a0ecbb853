package com.bradania.zotero.library

import android.content.Context

import com.bradania.zotero.search.LibraryTextIndex

/** Counts indexed pages that carry ink; 0 if the index can't be read. */
internal suspend fun libraryHintPageCount(context: Context): Int = runCatching {
    // Any exception from opening or reading the index yields 0.
    LibraryTextIndex(context).inkPageCount()
}.getOrDefault(0)
