package com.bradania.zotero.ai

// One row of the paper card table: a paper's metadata together with its stored card.
data class PaperCardTableRow(
    val fileId: String,
    val documentId: String?,
    val groupId: String? = null,
    val title: String,
    val authors: List<String> = emptyList(),
    val year: Int? = null,
    val card: PaperCard,
    // The kept paper record, or null when the paper's card isn't kept.
    val kept: PaperCardSidecar.Paper? = null,
) {
    // First author (with "et al." when there are more) and year, joined by a middle dot.
    // Null when neither is known.
    val meta: String? get() {
        val bits = mutableListOf<String>()
        // For example, authors ["Smith", "Lee"] and year 2020 give "Smith et al. · 2020". An
        // author alone or a year alone gives one bit with no dot.
        authors.firstOrNull()?.let { bits += if (authors.size > 1) "$it et al." else it }
        year?.let { bits += it.toString() }
        return if (bits.isEmpty()) null else bits.joinToString(" \u00b7 ")
    }
}
