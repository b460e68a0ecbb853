package com.bradania.zotero.zotero

/** A 503 answer from the API, with the server's Retry-After in seconds if it sent one. */
class ZoteroServiceUnavailableException(message: String, val retryAfterSeconds: Double?) : ZoteroApiException(503, message)
