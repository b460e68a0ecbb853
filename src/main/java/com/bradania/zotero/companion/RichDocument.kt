package com.bradania.zotero.companion

/**
 * A read-only, block-structured rendering model of a parsed rich note.
 *
 * @property blocks Block content in order.
 * @property textOnly Whether the document is to be presented as text only. Default `false`.
 */
data class RichDocument(val blocks: List<RichBlock>, val textOnly: Boolean = false) {
    /** True when every paragraph has no runs and every table has no rows; rules count as empty. */
    val isEmpty: Boolean
        get() = blocks.all {
            when (it) {
                is RichBlock.Paragraph -> it.runs.isEmpty()
                is RichBlock.Rule -> true
                is RichBlock.Table -> it.rows.isEmpty()
            }
        }
}
