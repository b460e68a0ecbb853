package com.bradania.zotero.zotero

/**
 * 403 Forbidden - the key reaches no library.
 */
class ZoteroKeyWithoutLibraryException(message: String) :
    ZoteroApiException(403, message)
