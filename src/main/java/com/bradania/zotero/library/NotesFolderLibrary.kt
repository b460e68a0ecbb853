package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroAnnotationMirror
import com.bradania.zotero.zotero.ZoteroAnnotationStore
import com.bradania.zotero.zotero.ZoteroClient

/** The per-library (My Library, or a group) annotation read. */
internal suspend fun LibraryModel.readNotesFolderLibrary(
    client: ZoteroClient,
    library: String,
    groupId: String?,
    store: ZoteroAnnotationStore,
) {
    // The read goes out only when the throttle for this user and library
    // lets it start.
    if (ZoteroAnnotationMirror.throttle.tryStart(
            "${client.userId}/$library",
            System.currentTimeMillis(),
        )
    ) {
        // A refused start skips the read outright, with no queue or retry here. The library only
        // keys the throttle; groupId selects what is read.
        readZoteroAnnotations(client, groupId, store)
    }
}
