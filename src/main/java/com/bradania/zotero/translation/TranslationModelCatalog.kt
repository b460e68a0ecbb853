package com.bradania.zotero.translation

/**
 * The full-translation models the store knows about. Only the 4B model is published with a pinned digest;
 * the 8B model is listed but unpublished.
 */
object TranslationModelCatalog {

    /**
     * Published with a pinned digest; about 2.5 GB to download, needing 7 GB of memory.
     */
    val QWEN3_4B = TranslationModel(
        id = "qwen3-4b-instruct-2507-q4_k_m",
        fileName = "Qwen3-4B-Instruct-2507-Q4_K_M.gguf",
        downloadUrl = "https://downloads.example/models/translation/Qwen3-4B-Instruct-2507-Q4_K_M.gguf",
        approximateBytes = 2_497_281_120L,
        minimumMemoryBytes = 7_000_000_000L,
        published = true,
        sha256 = "3605803b982cb64aead44f6c1b2ae36e3acdb41d8e46c8a94c6533bc4c67e597",
        displayName = "Qwen3 4B (Q4_K_M)",
    )

    /**
     * Unpublished and unpinned, so sha256 is null. About 5 GB to download, needing 16 GB of
     * memory.
     */
    val QWEN3_8B = TranslationModel(
        id = "qwen3-8b-q4_k_m",
        fileName = "Qwen3-8B-Q4_K_M.gguf",
        downloadUrl = "https://downloads.example/models/translation/Qwen3-8B-Q4_K_M.gguf",
        approximateBytes = 5_030_000_000L,
        minimumMemoryBytes = 16_000_000_000L,
        published = false,
        displayName = "Qwen3 8B (Q4_K_M)",
    )
}
