/*
 * Holds the paper card's display strings, with English defaults in ENGLISH, and fills their single
 * placeholder: field labels, a one-based page number, and a provenance line naming the model.
 */
package com.bradania.zotero.ai

/** UI-facing copy for the paper card. */
data class PaperCardLabels(
    val indexTitle: String = "Literature review table",
    val paper: String = "Paper",
    val authors: String = "Authors",
    val year: String = "Year",
    val card: String = "Card",
    val passages: String = "Passages the card cites",
    val failed: String = "Papers that could not be read",
    /** Provenance for a card written on this device; `%1$s` = model name. */
    val provenance: String = "Written on this device by %1\$s from the paper’s own paragraphs. " +
        "Every sentence cites them and was checked against them; a field the paper does not state is left empty.",
    /** Provenance for a card written with the user's own API key; `%1$s` = model name. */
    val provenanceOwnKey: String = "Written by the AI %1\$s (your own API key) from the paper’s " +
        "own paragraphs. Every sentence cites them and was checked against them; a field the paper does not state is left empty.",
    val page: String = "p. %1\$s",
    val fields: Map<PaperCardField, String> = mapOf(
        PaperCardField.QUESTION to "Research question",
        PaperCardField.METHOD to "Method",
        PaperCardField.DATA to "Data / sample",
        PaperCardField.FINDINGS to "Findings",
        PaperCardField.LIMITATIONS to "Stated limitations",
    ),
) {
    /**
     * A field missing from a replaced fields map falls back to its raw key rather than failing.
     */
    fun name(field: PaperCardField): String = fields[field] ?: field.key

    /**
     * Pages arrive zero-based, so page 0 shows as "p. 1"; plain replace leaves the text as is when
     * a translation omits the placeholder.
     */
    fun pageText(page: Int): String = this.page.replace(PLACEHOLDER, (page + 1).toString())

    /**
     * AIOrigin.isOwnKey chooses which provenance copy applies; either way the model ID fills the
     * placeholder.
     */
    fun provenanceText(modelID: String): String =
        (if (AIOrigin.isOwnKey(modelID)) provenanceOwnKey else provenance).replace(PLACEHOLDER, modelID)

    companion object {
        const val PLACEHOLDER = "%1\$s"

        val ENGLISH = PaperCardLabels()
    }
}
