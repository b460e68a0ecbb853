package com.bradania.zotero.reader

/** One structure-lookup request: a GET unless [method] is "POST", with an optional JSON [body]. */
data class StructureRequest(
    val url: String,
    val method: String = "GET",
    val body: String? = null,
    val headers: Map<String, String> = emptyMap(),
)

/** Sends a [StructureRequest] and answers its raw reply; injectable so lookups can run offline. */
typealias StructureFetch = suspend (StructureRequest) -> StructureResponse
