/*
 * Keeps per-account secrets either sealed through SecureStore inside an OwnKeyPrefs store or
 * plainly in a map. The sealed variant writes the encrypted text under the account name as the
 * prefs key. It also caches plaintext in memo, so reads that follow a write or a first successful
 * decrypt skip decryption.
 */
package com.bradania.zotero.ai

import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.SecureStore
import java.util.concurrent.ConcurrentHashMap

/** Storage for own-key secrets, keyed by account. */
interface OwnKeySecrets {
    fun read(account: String): String?
    fun write(account: String, value: String?)

    /** Android implementation using [SecureStore]. */
    class Sealed(private val prefs: OwnKeyPrefs) : OwnKeySecrets {
        private val memo = ConcurrentHashMap<String, String>()

        override fun read(account: String): String? {
            memo[account]?.let { return it }
            val sealed = prefs.string(account) ?: return null
            return try {
                // A failed or empty decryption yields null and is not cached, so each later read
                // tries again.
                SecureStore.decrypt(sealed).takeIf { it.isNotEmpty() }?.also { memo[account] = it }
            } catch (_: Throwable) { null }
        }

        override fun write(account: String, value: String?) {
            if (value.isNullOrEmpty()) {
                prefs.setString(account, null); memo.remove(account); return
            }
            // If sealing fails, only the exception class name is logged and neither prefs nor memo
            // changes, so any earlier key for the account remains.
            val sealed = try {
                SecureStore.encrypt(value)
            } catch (e: Throwable) {
                DiagnosticLog.recordFailure("ai-own-key", "the key could not be sealed; not kept",
                    e.javaClass.simpleName)
                return
            }
            prefs.setString(account, sealed); memo[account] = value
        }
    }

    /** In-memory store. */
    class InMemory : OwnKeySecrets {
        val values = ConcurrentHashMap<String, String>()
        override fun read(account: String): String? = values[account]
        override fun write(account: String, value: String?) {
            if (value.isNullOrEmpty()) values.remove(account) else values[account] = value
        }
    }
}
