package com.bradania.zotero.ai

/** A fact the card may show, together with the passages that state it. */
data class PaperCardSentence(
    /** The statement itself. */
    val text: String,
    /** The numbers of the passages that say this. */
    val passages: List<Int>,
)
