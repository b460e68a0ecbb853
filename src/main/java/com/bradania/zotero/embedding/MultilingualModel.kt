package com.bradania.zotero.embedding

import com.bradania.zotero.translation.TranslationModel
import java.util.Locale

/**
 * The multilingual embedding model: its identity, download and size.
 */
object MultilingualModel {
    const val ID = "qwen3-embedding-0.6b-q8_0"

    const val DIMENSIONS = 1024

    /** The most tokens of one passage that are embedded. */
    const val MAX_TOKENS = 512

    const val BYTES = 639_150_592L

    /** Total device memory below which the model is not offered. */
    const val MINIMUM_MEMORY_BYTES = 5_000_000_000L

    val DOWNLOAD = TranslationModel(
        ID,
        "Qwen3-Embedding-0.6B-Q8_0.gguf",
        "https://dl.models-host.example/models/embedding/Qwen3-Embedding-0.6B-Q8_0.gguf",
        BYTES,
        0L,
        true,
        "06507c7b42688469c4e7298b0a1e16deff06caf291cf0a5b278c308249c3e439",
        "Qwen3 Embedding 0.6B (Q8_0)",
    )

    /**
     * Decimal megabytes, so 639,150,592 bytes shows as "639.2 MB". The locale sets the decimal
     * mark.
     */
    fun sizeText(locale: Locale): String = String.format(locale, "%.1f MB", BYTES / 1_000_000.0)

    /**
     * The limit is inclusive, so exactly 5,000,000,000 bytes of memory is enough.
     */
    fun fitsMemory(totalMemoryBytes: Long): Boolean = totalMemoryBytes >= MINIMUM_MEMORY_BYTES
}
