package com.bradania.zotero.companion

import android.content.SharedPreferences

/**
 * A small string key-value store that the themes code reads and writes its chosen folders and
 * targets to. Setting a null value removes the key.
 */
interface ThemeMemory {
    fun get(key: String): String?
    fun set(key: String, value: String?)

    /** [SharedPreferences]-backed [ThemeMemory]. */
    class Prefs(private val prefs: SharedPreferences) : ThemeMemory {
        override fun get(key: String): String? = prefs.getString(key, null)
        override fun set(key: String, value: String?) {
            val editor = prefs.edit()
            if (value == null) editor.remove(key) else editor.putString(key, value)
            editor.apply()
        }
    }

    /** In-memory [ThemeMemory], for wherever no persistence is wanted. */
    class InMemory : ThemeMemory {
        private val map = HashMap<String, String>()
        override fun get(key: String): String? = synchronized(map) { map[key] }
        override fun set(key: String, value: String?) {
            synchronized(map) {
                if (value == null) {
                    map.remove(key)
                } else {
                    map[key] = value
                }
            }
        }
    }
}
