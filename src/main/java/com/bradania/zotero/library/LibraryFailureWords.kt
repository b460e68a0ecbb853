package com.bradania.zotero.library

/**
 * The string resource a failure is shown with, and what is filled into it.
 */
internal data class LibraryFailureWords(val resId: Int, val fill: Fill) {
    /**
     * Which value goes into the resource; NONE shows it unfilled.
     */
    enum class Fill {
        NONE,
        UNREACHABLE_SENTENCE,
        ERROR_DESCRIPTION,
    }
}
