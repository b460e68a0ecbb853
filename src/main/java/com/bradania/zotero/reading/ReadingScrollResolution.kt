package com.bradania.zotero.reading

/** Result of resolving a scroll target. */
sealed interface ReadingScrollResolution {
    /** The target exists; scroll to this resolved index. */
    data class At(
        val index: Int,
        val itemId: String,
        /** Character offset inside the resolved item. */
        val characterIndex: Int,
    ) : ReadingScrollResolution

    /** The target can't be resolved yet. */
    data object Wait : ReadingScrollResolution

    /** The target can't be resolved. */
    data object Unreachable : ReadingScrollResolution
}
