package com.bradania.zotero.search

import com.bradania.zotero.R

/**
 * Which layer the library search looks in. [wire] is the scope's string key,
 * [label] the string resource shown for it.
 */
enum class SearchScope(val wire: String, val label: Int) {
    /**
     * label is a string resource id, not text; resolve it with stringResource.
     */
    TEXT("text", R.string.xsearch_scope_text),
    NOTES("notes", R.string.xsearch_scope_notes),
    HANDWRITING("handwriting", R.string.xsearch_scope_handwriting)
}
