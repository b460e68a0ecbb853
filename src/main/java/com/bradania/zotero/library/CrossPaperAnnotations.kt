package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroAnnotationRow
import com.bradania.zotero.zotero.ZoteroAnnotationStore
import com.bradania.zotero.zotero.ZoteroClient

/**
 * Annotation rows across the library, or none while not signed in to Zotero.
 */
suspend fun crossPaperAnnotations(
    client: ZoteroClient,
    store: ZoteroAnnotationStore,
    libraryId: String,
): List<ZoteroAnnotationRow> =
    if (client.isSignedIn) store.rows(libraryId) else emptyList()
