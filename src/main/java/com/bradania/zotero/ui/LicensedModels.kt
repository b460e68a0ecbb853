package com.bradania.zotero.ui

/**
 * Attribution for the bundled components — inference engine first, then the models.
 *
 * Each [Entry] cites its [Entry.files], the licence and notice texts it ships. The
 * models share a single Apache-2.0 licence text rather than duplicating it under
 * another name.
 */
object LicensedModels {

    class Entry(val name: String, val license: String, val url: String, val files: List<String>)

    val LLAMA_CPP = Entry("llama.cpp", "MIT License", "https://github.com/ggml-org/llama.cpp",
        listOf("licenses/llama-cpp-LICENSE.txt"))

    /** Code vendored by llama.cpp; its notices ship alongside. */
    val LLAMA_CPP_THIRD_PARTY = Entry("Third-party code in llama.cpp",
        "MIT License, BSD 2-Clause License, public domain", "https://github.com/ggml-org/llama.cpp",
        listOf("licenses/llama-cpp-third-party-NOTICES.txt"))

    /**
     * The models come after the engine entries.
     */
    val TRANSLATION_MODEL = Entry("Qwen3-4B-Instruct-2507 (Q4_K_M GGUF by Unsloth)", "Apache License 2.0",
        "https://huggingface.co/Qwen/Qwen3-4B-Instruct-2507",
        listOf("licenses/qwen3-4b-instruct-2507-LICENSE.txt"))

    /**
     * Reuses the Qwen3-4B licence file because both models are Apache-2.0 and share one licence
     * text.
     */
    val EMBEDDING_MODEL = Entry("Qwen3-Embedding-0.6B (Q8_0 GGUF by Qwen)", "Apache License 2.0",
        "https://huggingface.co/Qwen/Qwen3-Embedding-0.6B",
        listOf("licenses/qwen3-4b-instruct-2507-LICENSE.txt"))
}
