package com.bradania.zotero.billing

import java.security.MessageDigest

/** Local helpers for the `obfuscatedAccountId` binding. No external dependencies. */
object EntitlementBinding {

    /** sha256(userId) as lowercase hex - the `obfuscatedAccountId`. */
    fun obfuscatedAccountId(userId: String): String = sha256Hex(userId)

    fun sha256Hex(s: String): String {
        val digest = MessageDigest.getInstance("SHA-256").digest(s.toByteArray(Charsets.UTF_8))
        // %02x pads each byte (0x0a gives "0a", -1 gives "ff"), so 32 bytes always give 64 chars.
        return digest.joinToString("") { "%02x".format(it) }
    }
}
