/*
 * Defines a small typed key-value store with two interchangeable backings: one delegating to
 * Android SharedPreferences and one holding values in a concurrent map. Both give the same answers
 * for missing keys: null for strings, false for booleans and zero for longs. Both treat writing a
 * null string as removing the key.
 */
package com.bradania.zotero.ai

import android.content.SharedPreferences
import java.util.concurrent.ConcurrentHashMap

/** Small key-value store for own-key settings. */
interface OwnKeyPrefs {
    fun string(key: String): String?
    fun setString(key: String, value: String?)
    fun bool(key: String): Boolean
    fun setBool(key: String, value: Boolean)
    fun long(key: String): Long
    fun setLong(key: String, value: Long)

    /** Backed by Android SharedPreferences. */
    class Shared(private val prefs: SharedPreferences) : OwnKeyPrefs {
        override fun string(key: String): String? = prefs.getString(key, null)
        override fun setString(key: String, value: String?) {
            // Null maps to remove() rather than a stored null, so a later read falls back to the
            // null default; apply() commits to disk asynchronously, while reads from the same
            // SharedPreferences see the edit at once.
            prefs.edit().apply { if (value == null) remove(key) else putString(key, value) }.apply()
        }
        override fun bool(key: String): Boolean = prefs.getBoolean(key, false)
        override fun setBool(key: String, value: Boolean) { prefs.edit().putBoolean(key, value).apply() }
        override fun long(key: String): Long = prefs.getLong(key, 0L)
        override fun setLong(key: String, value: Long) { prefs.edit().putLong(key, value).apply() }
    }

    /** In-memory store. */
    class InMemory : OwnKeyPrefs {
        private val values = ConcurrentHashMap<String, Any>()
        /**
         * A key holding a value of another type reads as the default; for example, after
         * setBool("x", true), string("x") returns null.
         */
        override fun string(key: String): String? = values[key] as? String
        override fun setString(key: String, value: String?) {
            // ConcurrentHashMap rejects null values, so null is handled as removal.
            if (value == null) values.remove(key) else values[key] = value
        }
        override fun bool(key: String): Boolean = values[key] as? Boolean ?: false
        override fun setBool(key: String, value: Boolean) { values[key] = value }
        override fun long(key: String): Long = values[key] as? Long ?: 0L
        override fun setLong(key: String, value: Long) { values[key] = value }
    }
}
