package com.bradania.zotero.zotero

/**
 * An HTTP 412 Precondition Failed response from Zotero.
 */
class ZoteroConflictException(
    message: String,
    /** The current version reported with the conflict, when present. */
    val currentVersion: Int? = null,
) : ZoteroApiException(412, message)
