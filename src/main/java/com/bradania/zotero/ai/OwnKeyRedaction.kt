/*
 * Masks credential-shaped substrings in free text by running five regex passes in order, each
 * replacing only the secret part with <key>.
 */
package com.bradania.zotero.ai

/** Keeps credentials out of error text and logs. */
object OwnKeyRedaction {
    /**
     * Group 1 keeps the scheme word and its spacing, so "Bearer abcdefgh12" becomes "Bearer
     * <key>"; tokens shorter than eight characters stay as they are.
     */
    private val BEARER = Regex("""(\b[Bb]earer\s+)[A-Za-z0-9._~+/=\-]{8,}""")
    private val API_KEY_HEADER =
        Regex("""((?i:x-api-key|api[_-]?key)["']?\s*[:=]\s*["']?)[A-Za-z0-9._\-]{8,}""")
    private val SECRET_KEY = Regex("""\bsk-[A-Za-z0-9_\-]{16,}""")
    private val GOOGLE_KEY = Regex("""\bAIza[0-9A-Za-z_\-]{30,}""")
    private val GOOGLE_AUTH_KEY = Regex("""\bAQ\.[0-9A-Za-z_\-]{20,}""")

    /** Replaces credentials with `<key>`, preserving surrounding diagnostic context. */
    fun redactKeys(text: String): String {
        if (text.isEmpty()) return text
        var out = BEARER.replace(text) { "${it.groupValues[1]}<key>" }
        out = API_KEY_HEADER.replace(out) { "${it.groupValues[1]}<key>" }
        // Prefix-shaped keys are replaced whole, prefix included, because no label precedes them
        // to preserve.
        out = SECRET_KEY.replace(out, "<key>")
        out = GOOGLE_KEY.replace(out, "<key>")
        out = GOOGLE_AUTH_KEY.replace(out, "<key>")
        return out
    }
}
