package com.bradania.zotero.reader

/** The raw reply: [status] code and [body] bytes. */
class StructureResponse(
    val status: Int,
    val body: ByteArray,
)
