package com.bradania.zotero.reader

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.reading.LineJoinRecords

/** The reading envelope as JSON: [LineJoinRecords.prepare] over a document's AST bytes, using
 *  [BradaniaCore.readingPrepare]. */
internal class ReadingEnvelopeBuilder(private val ast: ByteArray) {
    /**
     * The AST bytes go through undecoded, and readingPrepare is supplied as a function reference.
     */
    suspend fun build(): String = LineJoinRecords.prepare(ast, BradaniaCore::readingPrepare)
}
