package com.bradania.zotero.translation

/** A translation model the store can hold: install it by downloading its one GGUF file. */
data class TranslationModel(
    val id: String,
    val fileName: String,
    val downloadUrl: String,
    val approximateBytes: Long,
    val minimumMemoryBytes: Long,
    val published: Boolean,
    /** The expected SHA-256 of the file, or null when none is pinned. */
    val sha256: String? = null,
    val displayName: String = fileName.removeSuffix(".gguf"),
)
