package com.bradania.zotero.reading

/**
 * Per-block kind and last page (1-based) of the reading document, plus the block texts, as ink
 * placement reads them.
 */
class ReadingInkPaper(
    private val kinds: Map<String, String>,
    private val lastPages: Map<String, Int>,
    val texts: List<String>,
) {
    fun kind(blockId: String): String? = kinds[blockId]

    fun lastPage(blockId: String): Int? = lastPages[blockId]

    companion object {
        fun of(sources: Map<String, SourceBlock>): ReadingInkPaper =
            ReadingInkPaper(
                kinds = sources.mapNotNull { (id, block) -> block.kind?.let { id to it } }.toMap(),
                lastPages = sources.mapNotNull { (id, block) ->
                    block.lines.maxOfOrNull { it.pageIndex + 1 }?.let { id to it }
                }.toMap(),
                texts = sources.values.map { it.text },
            )
    }
}
