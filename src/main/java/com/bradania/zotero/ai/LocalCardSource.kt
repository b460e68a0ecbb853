/*
 * Fetches the card for one key from the shared local store on the IO dispatcher; the revision is
 * the store's own counter rather than one kept here.
 */
package com.bradania.zotero.ai

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** Reads a card out of [PaperCardLocalStore] by key. */
class LocalCardSource(private val store: PaperCardLocalStore, private val key: String) : PaperCardSource {
    override fun changed() {
        super.changed()
    }
    /**
     * Any change the store counts shows up here, including changes to other keys.
     */
    override val revision: Int get() = store.revision
    override suspend fun read(): PaperCardSidecar.SidecarCard? {
        return withContext(Dispatchers.IO) { store.card(key) }
    }
}
