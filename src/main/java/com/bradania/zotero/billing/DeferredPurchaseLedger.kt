package com.bradania.zotero.billing

import android.content.SharedPreferences

/**
 * Pending deferred purchase entries, kept through the given load and save
 * functions until they are claimed.
 */
class DeferredPurchaseLedger(private val load: () -> Set<String>, private val save: (Set<String>) -> Unit) {

    constructor(prefs: SharedPreferences, key: String = KEY) : this(
        { prefs.getStringSet(key, null) ?: emptySet() },
        { tokens ->
            val editor = prefs.edit()
            // The set written is always a new one built by + or -, never the instance getStringSet
            // returned.
            editor.putStringSet(key, tokens)
            editor.apply()
        },
    )

    @Synchronized
    fun note(entry: String) {
        save(load() + entry)
    }

    /** Removes [entry] and returns `true` if it was pending. */
    fun claim(entry: String): Boolean = synchronized(this) {
        // The whole read-modify-write runs under the lock so a concurrent note is not lost. An
        // entry that is not pending writes nothing and returns false.
        load().takeIf { entry in it }?.let { save(it - entry) } != null
    }

    @Synchronized
    fun entries(): Set<String> = load().toSet()

    companion object {
        const val KEY = "purchase.deferredPending"
    }
}
