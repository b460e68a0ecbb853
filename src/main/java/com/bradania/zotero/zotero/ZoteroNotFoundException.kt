package com.bradania.zotero.zotero

/**
 * 404 Not Found - the resource does not exist under this library.
 */
class ZoteroNotFoundException(message: String) : ZoteroApiException(404, message)
