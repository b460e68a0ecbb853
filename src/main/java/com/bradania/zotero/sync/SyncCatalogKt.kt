@file:JvmName("SyncCatalogKt")

package com.bradania.zotero.sync

import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroSyncContext

/** Build a client context from a catalog record. */
fun SyncCatalog.Entry.syncContext(client: ZoteroClient) = ZoteroSyncContext(
    client = client,
    // A standalone PDF has no separate document id.
    itemKey = if (isStandalonePdf) null else documentId,
    attachmentKey = fileId,
    filehash = filehash,
    groupId = groupId,
)
