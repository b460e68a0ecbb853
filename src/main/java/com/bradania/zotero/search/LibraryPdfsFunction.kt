package com.bradania.zotero.search

import java.io.File

// Bound reference to [LibraryTextIndex.libraryPdfs] on a fixed index.
internal class LibraryPdfsFunction(
    private val receiver: LibraryTextIndex
) : Function0<List<File>> {
    /**
     * Calls through on every invoke, so each call sees the index's current PDFs.
     */
    override fun invoke(): List<File> = receiver.libraryPdfs()
}
