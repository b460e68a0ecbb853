package com.bradania.zotero.rename

/** A lookup request: the URL to GET and the headers to send with it. */
class PaperLookupRequest(val url: String, val headers: Map<String, String> = emptyMap())
