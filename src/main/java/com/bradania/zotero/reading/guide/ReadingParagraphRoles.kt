package com.bradania.zotero.reading.guide

/** Which role each paragraph plays, keyed by its source block id.
 *
 * A paragraph with no entry has no role. [generation] stamps the card the roles were derived from. */
data class ReadingParagraphRoles(
    val roles: Map<String, ReadingGuide.ParagraphRole> = emptyMap(),
    val generation: Int = 0,
) {
    /**
     * True when no block has a role, whatever the generation.
     */
    fun isEmpty(): Boolean = roles.isEmpty()

    /** Null unless the block is a paragraph or heading that has a role. */
    fun role(type: String, sourceBlockId: String): ReadingGuide.ParagraphRole? =
        if (roles.isEmpty() || (type != "paragraph" && type != "heading")) null else roles[sourceBlockId]

    companion object {
        /**
         * Shared empty value: no roles and generation 0, so role() always returns null.
         */
        val NONE = ReadingParagraphRoles()
    }
}
