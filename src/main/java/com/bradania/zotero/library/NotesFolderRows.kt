package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroAnnotationRow
import com.bradania.zotero.zotero.ZoteroAnnotationStore
import com.bradania.zotero.zotero.ZoteroClient

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The library's stored annotation rows — or none when signed out. */
internal suspend fun readNotesFolderRows(
    client: ZoteroClient,
    store: ZoteroAnnotationStore,
    library: String,
): List<ZoteroAnnotationRow> =
    // The store read runs on the IO dispatcher.
    withContext(Dispatchers.IO) {
        // The sign-in check also runs on IO. When signed out, the store is never queried and the
        // result is empty.
        if (client.isSignedIn) {
            store.rows(library)
        } else {
            emptyList()
        }
    }
