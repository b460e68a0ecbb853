package com.bradania.zotero.reader

/** A document's structure graph, parsed from its UTF-8 AST JSON bytes. */
internal class ReaderAstParser(private val bytes: ByteArray) {
    /**
     * Malformed UTF-8 becomes U+FFFD and does not make decoding fail.
     */
    suspend fun parse(): ReaderAst = ReaderAst.parse(bytes.decodeToString())
}
