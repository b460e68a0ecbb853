package com.bradania.zotero.ai

import com.bradania.zotero.ink.InkDocModel
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ReaderCardSource(private val ink: InkDocModel) : PaperCardSource {
    override val revision: Int
        get() = ink.revision

    // Only the document bytes are fetched here; the sidecar is parsed off the main thread.
    override suspend fun read(): PaperCardSidecar.SidecarCard? {
        // Without a loaded document there is no card to read, so null is returned before any
        // parsing starts.
        val doc = ink.doc ?: return null
        return withContext(Dispatchers.Default) { PaperCardSidecar.read(doc) }
    }

    override fun changed() = super.changed()
}
