package com.bradania.zotero.similar

/** A pending jump to a passage in a file, handed off through [pending] and claimed with [take]. */
data class PassageLanding(
    val filePath: String,
    val page: Int,
    val blockId: String,
    val quote: String,
    val mode: SimilarQuery.Mode,
) {
    companion object {
        private const val TINT_MAX_CHARS = 40
        private const val TINT_MIN_CHARS = 18
        private const val TINT_MIN_WORDS = 4

        @Volatile var pending: PassageLanding? = null

        /** Returns and clears the pending landing if it belongs to [filePath]. */
        fun take(filePath: String?): PassageLanding? = synchronized(this) {
            // Only a matching path clears the landing. A landing for another file stays pending.
            pending?.takeIf { it.filePath == filePath }?.also { pending = null }
        }
    }

    /**
     * The quote's leading words: stops once at least four words and eighteen characters are
     * collected, and never exceeds forty characters.
     */
    val tintWords: String
        get() {
            val words = StringBuilder()
            var count = 0
            for (word in quote.trim().split(Regex("\\s+"))) {
                if (word.isEmpty()) continue
                if (words.isNotEmpty()) {
                    // Counts the joining space. Later words stop at 40 characters, e.g. "the cell
                    // wall structure" ends at 4 words and 23 characters.
                    if (words.length + 1 + word.length > TINT_MAX_CHARS) break
                    words.append(' ')
                }
                words.append(word)
                count += 1
                if (count >= TINT_MIN_WORDS && words.length >= TINT_MIN_CHARS) break
            }
            // take caps a first word longer than 40 characters, which the loop's check never sees.
            return words.toString().take(TINT_MAX_CHARS)
        }
}
