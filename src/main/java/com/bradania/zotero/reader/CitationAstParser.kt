package com.bradania.zotero.reader

import com.bradania.zotero.reading.citation.CitationAst

/** The document's citation AST, parsed from its UTF-8 AST JSON bytes. */
internal class CitationAstParser(private val bytes: ByteArray) {
    /**
     * decodeToString replaces malformed UTF-8 with U+FFFD rather than throwing.
     */
    suspend fun parse(): CitationAst = CitationAst.parse(bytes.decodeToString())
}
