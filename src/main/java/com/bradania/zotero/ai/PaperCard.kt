package com.bradania.zotero.ai

/**
 * A structured PaperCard: sentences grouped by field, each citing
 * numbered passages.
 */
data class PaperCard(
    val fields: Map<PaperCardField, List<PaperCardSentence>>,
    /** The passages sentences can cite. */
    val passages: List<PaperCardPassage>,
    /** Number of sentences dropped. */
    val dropped: Int,
    val modelID: String,
) {
    fun sentences(field: PaperCardField): List<PaperCardSentence> = fields[field] ?: emptyList()

    /**
     * Also true when fields has no entries.
     */
    val isEmpty: Boolean get() = fields.values.all { it.isEmpty() }

    /**
     * Null when no passage has that number. The first match wins on duplicates.
     */
    fun passage(number: Int): PaperCardPassage? = passages.firstOrNull { it.number == number }

    /** Passages the sentences actually cite, in passage order. */
    val citedPassages: List<PaperCardPassage>
        get() {
            // Cited numbers with no matching passage are ignored. The result keeps the order of
            // the passages list.
            val cited = fields.values.flatten().flatMap { it.passages }.toSet()
            return passages.filter { it.number in cited }
        }

    /** Cited passages with non-blank text. */
    val quotedPassages: List<PaperCardPassage>
        get() = citedPassages.filter { it.text.isNotBlank() }
}
