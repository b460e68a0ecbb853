package com.bradania.zotero.zotero

/**
 * 403 Forbidden - the key is not allowed to reach this library or resource.
 */
class ZoteroForbiddenException(message: String) : ZoteroApiException(403, message)
