/*
 * Recognizes a page in two passes. The first reads the horizontal rows, leaving out strokes
 * claimed by vertical columns. The second reads each relayout column. Every reading is collected
 * as a RecognizedRow. The column texts are then grouped into blocks, and each block's joined
 * orders are added to the search text.
 */
package com.bradania.zotero.handwriting

/**
 * Turns a page's ink into recognized text: row readings plus the vertical-relayout
 * column readings, with the relayout orders appended to the indexable text.
 * Each reading's remaining candidates become [RecognizedRow.alternatives].
 *
 * @param readLine recognizes one strip of strokes; returns null to abort the whole page.
 */
object HandwritingRowPipeline {
    suspend fun read(
        strokes: List<InkStroke>,
        readLine: suspend (List<InkStroke>) -> List<String>?
    ): HandwritingPageText? {
        // An empty page returns EMPTY without calling readLine.
        if (strokes.isEmpty()) return HandwritingPageText.EMPTY
        val layout = VerticalRelayout.relayout(strokes)
        // Strokes in any column are left out of row grouping, so no stroke is read twice.
        val verticalIndices = layout.columns.flatMap { it.strokeIndices }.toSet()

        val rows = mutableListOf<RecognizedRow>()
        for (row in InkRows.rows(strokes, verticalIndices)) {
            val subset = row.strokeIndices.map { strokes[it] }
            // A null discards the rows read so far. An empty list only skips this strip.
            val candidates = readLine(subset) ?: return null
            if (candidates.isEmpty()) continue
            rows.add(
                RecognizedRow(
                    bounds = row.bounds,
                    strokeIds = subset.map(InkStroke::id),
                    text = candidates.first(),
                    alternatives = candidates.drop(1)
                )
            )
        }

        val columnText = HashMap<VerticalRelayout.Column, String>()
        for (column in layout.columns) {
            // Column indices point into layout.strokes, not into the input list.
            val subset = column.strokeIndices.map { layout.strokes[it] }
            val candidates = readLine(subset) ?: return null
            if (candidates.isEmpty()) continue
            // A column is read as one line, so its line breaks are removed.
            val text = candidates.first().filterNot { it == '\n' }
            columnText[column] = text
            rows.add(
                RecognizedRow(
                    bounds = column.bounds,
                    strokeIds = subset.map(InkStroke::id),
                    text = text,
                    alternatives = candidates.drop(1)
                )
            )
        }
        val appended = mutableListOf<String>()
        for (block in VerticalRelayout.blocks(layout.columns)) {
            // A column with no reading counts as "", so each block keeps one entry per column.
            val blockText = block.map { columnText[it].orEmpty() }
            appended.addAll(VerticalRelayout.joinedOrders(blockText))
        }

        // The display text uses only the first candidates, one per line.
        val text = rows.map(RecognizedRow::text).filter(String::isNotEmpty)
            .joinToString("\n")
        val indexable = (rows.flatMap { listOf(it.text) + it.alternatives } + appended)
            .filter(String::isNotEmpty)
            .joinToString("\n\ue000\n")
        return HandwritingPageText(text, indexable, rows)
    }
}
