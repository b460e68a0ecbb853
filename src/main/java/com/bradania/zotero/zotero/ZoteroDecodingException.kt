package com.bradania.zotero.zotero

/** A response body that couldn't be decoded. */
class ZoteroDecodingException(message: String) : ZoteroApiException(0, message)
