package com.bradania.zotero.course

/**
 * The one rule for how much of a course paper the reader works with:
 * `readUpToPage` names the first page EXCLUDED, so pages
 * `< readUpToPage` remain. Null or non-positive keeps every page.
 */
object CourseReading {
    /**
     * With readUpToPage 5, pages up to 4 are included, and page 5 is not.
     */
    fun includes(page: Int, readUpToPage: Int?): Boolean =
        readUpToPage?.let { it <= 0 || page < it } ?: true
}
