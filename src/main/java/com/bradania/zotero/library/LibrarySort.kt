package com.bradania.zotero.library

import androidx.annotation.StringRes
import com.bradania.zotero.R

/** How the list is ordered; [label] names each order. */
enum class LibrarySort(@param:StringRes val label: Int) {
    /**
     * Each label is a string resource id, not text, and must be resolved before it is shown.
     */
    TITLE(R.string.library_sort_title),
    ADDED(R.string.library_sort_added),
    YEAR(R.string.library_sort_year),
    MODIFIED(R.string.library_sort_modified),
    CITATIONS(R.string.library_sort_citations),
}
