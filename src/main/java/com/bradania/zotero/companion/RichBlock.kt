package com.bradania.zotero.companion

/**
 * One block of rich note content.
 *
 * A sealed hierarchy of plain-Kotlin value objects with no Android types.
 */
sealed interface RichBlock {
    /**
     * A text block — a generic paragraph or a list item.
     *
     * @property heading Heading level; 0 for a non-heading block.
     * @property marker Non-null for a list item: the rendered marker. Null for a non-list block.
     * @property level Nesting depth (0 = top level).
     * @property align Paragraph alignment — default START.
     * @property rtl Right-to-left paragraph direction.
     */
    data class Paragraph(
        val runs: List<RichRun>,
        val heading: Int = 0,
        val marker: String? = null,
        val level: Int = 0,
        val align: Align = Align.START,
        val rtl: Boolean = false,
    ) : RichBlock {
        /** The plain text of [runs], joined without separators. */
        val text: String get() = runs.joinToString("") { it.text }
    }

    /** A horizontal rule. */
    data object Rule : RichBlock

    /**
     * A table.
     *
     * @property rows Rows of cells.
     */
    data class Table(val rows: List<List<Cell>>) : RichBlock

    /**
     * One table cell: its [Paragraph] content plus a column [span].
     *
     * @property paragraphs the cell content.
     * @property span how many columns this cell covers (default 1).
     */
    data class Cell(val paragraphs: List<Paragraph>, val span: Int = 1)

    /** Horizontal alignment. */
    enum class Align { START, CENTER, END }
}
