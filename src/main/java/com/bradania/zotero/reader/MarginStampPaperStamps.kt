package com.bradania.zotero.reader

import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.annotations.MarginStampNotes

// Collects the paper stamps from the annotation doc, using the structure's
// stamp pages.
internal class MarginStampPaperStamps(
    private val controller: ReaderController,
    private val pageStamps: MarginStampCleanup.PageStamps,
) {
    suspend operator fun invoke(): List<String> {
        // The stamp pages are resolved before the doc is read.
        val pages = controller.structure.stampPages()
        // Pages are resolved from the structure on every call, never cached, then passed alongside
        // the held pageStamps.
        return MarginStampNotes.paperStamps(
            controller.annotations.doc,
            pageStamps,
            pages,
        )
    }
}
