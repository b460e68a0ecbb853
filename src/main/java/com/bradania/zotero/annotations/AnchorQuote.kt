package com.bradania.zotero.annotations

/** A W3C TextQuoteSelector-style quote: the exact text and its context. */
data class AnchorQuote(
    val exact: String,
    val prefix: String,
    val suffix: String,
) {
    /**
     * Compile-time constant, so it is inlined wherever it is referenced.
     */
    companion object {
        /** Context length in characters. */
        const val CONTEXT_LENGTH = 32
    }
}
