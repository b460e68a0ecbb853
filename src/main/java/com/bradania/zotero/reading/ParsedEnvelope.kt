package com.bradania.zotero.reading

/** The parsed reading items, the AST as JSON, and the id→block table. */
class ParsedEnvelope(
    val items: List<ReadingItem>,
    astJson: String,
    val sources: Map<String, SourceBlock>,
) {
    /**
     * Kept exactly as passed in, with no parsing or checking here.
     */
    val astJson: String = astJson
}
