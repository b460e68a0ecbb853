/*
 * Holds one block from OverlayAst.parse: its id, kind, text length, a caption block id (null when
 * missing or empty) and one line per quad, in quad order.
 */
package com.bradania.zotero.translation

class OverlayBlock(
    val id: String,
    val kind: String,
    val textLength: Int,
    val captionBlockId: String?,
    val lines: List<OverlayLine>,
) {
    companion object {
        const val HEADING = "heading"
        const val PARAGRAPH = "paragraph"
        const val FIGURE = "figure"
        const val TABLE = "table"
        const val EQUATION = "equation"
        const val REFERENCE = "reference"
        const val CAPTION = "caption"
    }
}
