package com.bradania.zotero.reader

/** Bibliography entry numbers of the document; empty when the citation
 *  analysis or its bibliography is unavailable. */
internal class CitedReadingEntries(
    private val structure: ReaderStructure,
) : suspend () -> Set<Int> {
    /**
     * A missing analysis and a missing bibliography both yield an empty set, never null.
     */
    override suspend fun invoke(): Set<Int> =
        structure.citationAst()?.bibliography?.entryNumbers ?: emptySet()
}
