package com.bradania.zotero.help

import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * What the app remembers about its own help, kept in [SharedPreferences].
 */
class HelpPrefs(private val prefs: SharedPreferences) : HintStore {

    /** Keys of the hints already shown. */
    override val seen: Set<String>
        get() = prefs.getStringSet(Keys.SEEN, null) ?: emptySet()

    override fun markSeen(key: String) {
        if (key in seen) return
        // A new set is stored instead of changing the one getStringSet returned, because
        // SharedPreferences does not allow that set to be modified.
        prefs.edit { putStringSet(Keys.SEEN, seen + key) }
    }

    /** Lets every hint be shown again. */
    override fun clearSeen() {
        prefs.edit { remove(Keys.SEEN) }
    }

    /** Whether hints are switched off. */
    override var disabled: Boolean
        get() = prefs.getBoolean(Keys.DISABLED, false)
        set(value) = prefs.edit { putBoolean(Keys.DISABLED, value) }

    /** The last what's-new value seen — null: never. */
    var whatsNewLastSeen: Int?
        get() = if (prefs.contains(Keys.WHATS_NEW_LAST_SEEN)) {
            // The 0 default is never returned, because the key is known to exist.
            prefs.getInt(Keys.WHATS_NEW_LAST_SEEN, 0)
        } else {
            null
        }
        set(value) = prefs.edit {
            // Setting null removes the key, so the getter reports never again.
            if (value == null) remove(Keys.WHATS_NEW_LAST_SEEN) else putInt(Keys.WHATS_NEW_LAST_SEEN, value)
        }

    /** Counts one more launch and returns the new total. */
    fun countLaunch(): Int {
        // The first call returns 1.
        val launches = prefs.getInt(Keys.LAUNCHES, 0) + 1
        prefs.edit { putInt(Keys.LAUNCHES, launches) }
        return launches
    }

    /** Name of the SharedPreferences file. */
    companion object {
        const val FILE = "bradania-prefs"
    }

    private object Keys {
        const val LAUNCHES = "help.launches"
        const val SEEN = "hints.seen"
        const val DISABLED = "hints.disabled"
        const val WHATS_NEW_LAST_SEEN = "whatsNew.lastSeen"
    }
}
