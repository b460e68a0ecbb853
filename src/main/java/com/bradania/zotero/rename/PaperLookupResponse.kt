package com.bradania.zotero.rename

/** A lookup response: HTTP status plus the raw body. */
class PaperLookupResponse(val status: Int, val body: ByteArray)
