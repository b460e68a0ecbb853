package com.bradania.zotero.zotero

/**
 * 413 Payload Too Large - the library's Zotero storage has no room left.
 */
class ZoteroQuotaException(message: String) : ZoteroApiException(413, message)
