package com.bradania.zotero.reader

/**
 * One-shot claim that the next matching open may consume. Thread-safe: the claim is volatile, and
 * arming and taking it are synchronized.
 */
abstract class NextOpenRequest {
    /** Arm a one-shot claim for one specific document; consumed by the next take that matches it. */
    @Synchronized
    fun ask(paper: String) {
        asked = paper
    }

    /** Arm a one-shot consume-next claim (any document). */
    @Synchronized
    fun askNext() {
        asked = ANY
    }

    /**
     * Cancels any pending claim, so the next take returns false.
     */
    fun drop() {
        asked = null
    }

    /** Atomic claim+read in one step: the claim is always cleared, and the result tells whether it
     * matched [paper]. The consume-next claim matches any non-null paper. */
    @Synchronized
    fun take(paper: String?): Boolean {
        val target = asked ?: return false
        asked = null
        return paper != null && (target == ANY || target == paper)
    }

    @Volatile
    private var asked: String? = null

    private companion object {
        /**
         * Because the consume-next claim is stored as this string, ask("*") arms the same claim as
         * askNext().
         */
        const val ANY = "*"
    }
}
