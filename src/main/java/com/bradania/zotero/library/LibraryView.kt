/*
 * Names the library's views, each with a string resource label used to show it.
 */
package com.bradania.zotero.library

import androidx.annotation.StringRes
import com.bradania.zotero.R

/** The library's views; [label] names each. */
enum class LibraryView(@param:StringRes val label: Int) {
    ALL(R.string.library_filter_all),
    RECENT_ADDED(R.string.library_view_recent_added),
    /**
     * This view also requires a local file.
     */
    UNREAD(R.string.library_filter_unread),
    IN_PROGRESS(R.string.library_view_in_progress),
    RECENT_READ(R.string.library_view_recent_read),
    STARRED(R.string.library_filter_starred),
    UNSORTED(R.string.library_view_unsorted),
    DUPLICATES(R.string.library_view_duplicates),
    /**
     * The only view whose rows come from the trash.
     */
    TRASH(R.string.library_view_trash),
}
