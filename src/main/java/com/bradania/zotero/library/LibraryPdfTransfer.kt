package com.bradania.zotero.library

import com.bradania.zotero.zotero.ZoteroClient

/**
 * True only for an uncached doc with a file id that is not blocked by link, storage or WebDAV
 * state.
 */
internal fun isBulkDownloadable(
    doc: ZoteroClient.RemoteDocument,
    cached: Boolean,
    linkedReachable: (String) -> Boolean,
    webDavReady: Boolean,
): Boolean = doc.fileId != null &&
    !cached &&
    !(doc.isLinkedPdf && !linkedReachable(doc.fileId)) &&
    !doc.isPdfMissingFromStorage &&
    !(doc.looksLikeWebDav && !webDavReady)
