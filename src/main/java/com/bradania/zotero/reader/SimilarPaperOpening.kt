package com.bradania.zotero.reader

import kotlinx.coroutines.CoroutineScope

/** Opens a similar paper by its document id and announces the failure
 *  message to the asking controller if the fetch fails. */
internal class SimilarPaperOpening(
    private val opener: CitedPaperOpener,
    private val documentId: String,
    private val asking: ReaderController,
) : suspend (CoroutineScope) -> Unit {
    override suspend fun invoke(scope: CoroutineScope) {
        // A null result means the open succeeded, so nothing is announced; otherwise its message
        // goes to the asking controller.
        val failed = opener.open(documentId) ?: return
        asking.announce(failed.message)
    }
}
