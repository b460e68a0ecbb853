package com.bradania.zotero.reading.citation

/**
 * A mention in page text that resolves to a specific block, with the rectangle it occupies on [page].
 *
 * The kind is one of:
 *  - [Kind.CAPTION]   → "Fig. 2" / "Table 1"      → caption block.
 *  - [Kind.REFERENCE] → "[28]" / "(20)"           → bibliography item.
 *  - [Kind.FOOTNOTE]  → footnote reference        → footnote text block.
 */
data class CitationMention(
    val page: Int,
    val left: Float,
    val top: Float,
    val right: Float,
    val bottom: Float,
    /** Block id of the caption, bibliography item, or footnote this points at. */
    val targetBlockId: String,
    /** The mention text as written: "Fig. 2", "Table I", "[28]", "(20)", or a footnote "3". */
    val label: String,
    val kind: Kind,
) {
    enum class Kind(val wire: String) {
        CAPTION("caption"),
        REFERENCE("reference"),
        FOOTNOTE("footnote");

        companion object {
            fun fromWire(raw: String): Kind? = entries.firstOrNull { it.wire == raw }
        }
    }
}
