package com.bradania.zotero.reader.citation

import android.content.Context
import com.bradania.zotero.library.LibraryCatalogStore
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient

/**
 * The active account's library as citation cards and cited-paper lookups see it: the documents of
 * every catalog scope saved on this device.
 */
object CitationLibrary {
    /** Every document of the saved catalog scopes, each id once; empty without an account. */
    suspend fun documents(context: Context): List<ZoteroClient.RemoteDocument> {
        val accountId = AccountStore.activeId ?: return emptyList()
        val store = LibraryCatalogStore(context.applicationContext, accountId)
        // A scope whose file fails to load is left out; the other scopes still count.
        return store.savedScopes()
            .flatMap { scope -> runCatching { store.load(scope)?.documents }.getOrNull().orEmpty() }
            .distinctBy { it.id }
    }

    /** The library document with [documentId], or null when no saved scope holds it. */
    suspend fun document(context: Context, documentId: String): ZoteroClient.RemoteDocument? =
        documents(context).firstOrNull { it.id == documentId }
}
