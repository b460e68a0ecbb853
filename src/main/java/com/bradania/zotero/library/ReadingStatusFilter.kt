/*
 * Lists the reading-status filters, each with the string resource used as its label.
 */
package com.bradania.zotero.library

import androidx.annotation.StringRes

import com.bradania.zotero.R

/** The library's reading-status filters with their labels. */
enum class ReadingStatusFilter(@StringRes val label: Int) {
    ALL(R.string.library_filter_all),
    UNREAD(R.string.library_filter_unread),
    /**
     * This and READ reuse the view and status labels rather than filter strings.
     */
    IN_PROGRESS(R.string.library_view_in_progress),
    READ(R.string.library_status_read),
}
