package com.bradania.zotero.reader

/** Thrown when a lookup gets an unexpected HTTP status. */
class StructureLookupException(val status: Int) :
    Exception("structure lookup failed: HTTP $status")
