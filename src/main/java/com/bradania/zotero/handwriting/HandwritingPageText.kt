/*
 * Holds one page's recognized handwriting: display text, a search text made of pieces split by a
 * private marker, and the recognized rows with their bounds. matchBounds turns a query into the
 * ink boxes to highlight.
 */
package com.bradania.zotero.handwriting

data class HandwritingPageText(
    val text: String,
    val indexable: String,
    val rows: List<RecognizedRow>
) {
    fun matchBounds(query: String): List<InkBox> {
        val needle = HandwritingSearch.normalize(query)
        // A query that normalizes to nothing matches nothing.
        if (needle.isEmpty()) return emptyList()
        val direct = rows.filter { row ->
            HandwritingSearch.normalize(row.text).contains(needle) ||
                row.alternatives.any { HandwritingSearch.normalize(it).contains(needle) }
        }.map { it.bounds }
        // Boxes of matching rows take priority over the fallback below.
        if (direct.isNotEmpty()) return direct
        // No row matches; a hit elsewhere in the indexable text falls back to the union of all row bounds.
        return if (indexable.split(PART)
                .any { HandwritingSearch.normalize(it).contains(needle) }
        ) {
            // unionOf may give null, for example with no rows, and then the result is empty.
            listOfNotNull(InkBox.unionOf(rows.map { it.bounds }))
        } else emptyList()
    }

    companion object {
        /**
         * Must match the separator HandwritingRowPipeline puts between indexable pieces.
         */
        private const val PART = "\ue000"

        val EMPTY = HandwritingPageText(text = "", indexable = "", rows = emptyList())
    }
}
