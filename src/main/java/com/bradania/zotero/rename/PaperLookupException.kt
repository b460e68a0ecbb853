package com.bradania.zotero.rename

/** A failed lookup, carrying the HTTP status. */
class PaperLookupException(val status: Int) : Exception("lookup failed: HTTP $status")
