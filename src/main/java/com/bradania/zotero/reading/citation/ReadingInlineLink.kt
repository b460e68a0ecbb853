package com.bradania.zotero.reading.citation

/**
 * One tappable span of a paragraph's text and what it points at.
 *
 * [start] and [end] mark a `[start, end)` range of string indices.
 */
data class ReadingInlineLink(
    val start: Int,
    val end: Int,
    val destination: Destination,
) {
    /** Where a link sends the reader. */
    sealed class Destination {

        /** Onto a reading block. */
        data class Block(
            /** The target block's id. */
            val id: String,
            /** Character index within the target block; zero by default. */
            val characterIndex: Int = 0,
        ) : Destination()

        /** A citation, named by its label. */
        data class Citation(
            val label: String,
        ) : Destination()
    }
}
