package com.bradania.zotero.filesync

/** One document of a [DocumentTree]: its id, display name, kind, size and modification time. */
data class SafDocument(
    val documentId: String,
    val name: String,
    val isDirectory: Boolean,
    val size: Long,
    val lastModified: Long,
) {
    // The name stays out of logs.
    override fun toString() = "SafDocument(${if (isDirectory) "directory" else "file"}, $size bytes)"
}
