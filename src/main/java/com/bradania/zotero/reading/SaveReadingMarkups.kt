/*
 * Turns each item, block and span request into a reading markup on the open PDF, then hands them
 * all to the controller in one call.
 */
package com.bradania.zotero.reading

import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reader.ReaderController

internal suspend fun saveReadingMarkups(
    controller: ReaderController,
    kind: String,
    requests: List<Triple<ReadingItem, SourceBlock, ReadingTextSpan>>,
    document: OpenPdfDocument,
) {
    // Requests for which readingMarkup returns null are dropped, and the controller is still
    // called even when the list ends up empty.
    val markups = requests.mapNotNull { (item, block, span) ->
        readingMarkup(document, item, block, span.start, span.end)
    }
    controller.markReadingSelection(kind, markups)
}
