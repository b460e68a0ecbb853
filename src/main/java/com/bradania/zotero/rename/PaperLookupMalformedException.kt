package com.bradania.zotero.rename

/** The lookup response could not be read. */
class PaperLookupMalformedException(cause: Throwable? = null) : Exception("malformed lookup response", cause)
