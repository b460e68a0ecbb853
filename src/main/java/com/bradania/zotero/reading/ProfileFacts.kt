package com.bradania.zotero.reading

/** Measured facts about one article's PDF. */
data class ProfileFacts(
    val producer: String? = null,
    val creator: String? = null,
    val pageWidth: Float = 0f,
    val pageHeight: Float = 0f,
    val stampLines: List<String> = emptyList(),
)
