/*
 * A ZoteroApiException fixed to status 401, carrying only a message.
 */
package com.bradania.zotero.zotero

class ZoteroUnknownKeyException(message: String) : ZoteroApiException(401, message)
