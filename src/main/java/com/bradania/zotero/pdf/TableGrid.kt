/*
 * Holds an extracted table as rows of cell strings with a header-row count, a confidence and
 * notes; the width comes from the first row.
 */
package com.bradania.zotero.pdf

data class TableGrid(
    val rows: List<List<String>>,
    val headerRows: Int,
    val confidence: Confidence,
    val notes: List<String> = emptyList(),
) {
    enum class Confidence { HIGH, MEDIUM, LOW }

    val columns: Int get() = rows.firstOrNull()?.size ?: 0
    /**
     * Clamped so it never goes below zero when headerRows exceeds the number of rows.
     */
    val bodyRows: Int get() = (rows.size - headerRows).coerceAtLeast(0)
    val isEmpty: Boolean get() = rows.isEmpty()

    companion object {
        val EMPTY = TableGrid(emptyList(), 0, Confidence.LOW, listOf("no text layer"))
    }
}
