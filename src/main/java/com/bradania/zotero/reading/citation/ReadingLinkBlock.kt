package com.bradania.zotero.reading.citation

/**
 * A reading item reduced to the fields the linker reads.
 */
data class ReadingLinkBlock(
    /** The block's id. */
    val id: String,
    /** The block's kind; only `paragraph` blocks carry links. */
    val type: String,
    /** The block's text; a block without text links to nothing. */
    val text: String?,
    /** The block's caption text, if any. */
    val captionText: String?,
    /** The block's equation number, if any. */
    val equationNumber: String?,
)
