package com.bradania.zotero.reader

import com.bradania.zotero.reading.StructureMention

/** The document's structure mentions, parsed from its UTF-8 AST JSON bytes. */
internal class StructureMentionParser(private val bytes: ByteArray) {
    /**
     * Invalid UTF-8 sequences decode to U+FFFD rather than throwing.
     */
    suspend fun parse(): List<StructureMention> = StructureMention.mentions(bytes.decodeToString())
}
