/*
 * Immutable record of one definition, with its page and optional block id.
 */
package com.bradania.zotero.reading.guide

/**
 * Equality and hashing compare all five fields, including the nullable blockId.
 */
data class AbbreviationDefinition(
    val shortForm: String,
    val longForm: String,
    val phrase: String,
    val page: Int,
    val blockId: String?
)
