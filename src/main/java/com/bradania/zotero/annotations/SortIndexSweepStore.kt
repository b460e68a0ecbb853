package com.bradania.zotero.annotations

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit
import com.bradania.zotero.zotero.AccountStore

/**
 * [SortIndexSweep.State] backed by SharedPreferences, one file per account: the finished version,
 * the per-scope scan position and finished flag, the lifetime fixed tally and whether the stop was
 * reported.
 */
class SortIndexSweepStore(
    context: Context,
    userId: String = AccountStore.activeIdOrAnonymous,
) : SortIndexSweep.State {

    /**
     * The application context avoids holding a shorter-lived one, and prefsName gives each account
     * its own file.
     */
    private val prefs = context.applicationContext
        .getSharedPreferences(AccountStore.prefsName(PREFS, userId), Context.MODE_PRIVATE)

    /** The version whose sweep was completed, or null if none yet. */
    override fun doneVersion(): Int? = prefs.getInt(KEY_DONE_VERSION, -1).takeIf { it >= 0 }

    /**
     * A negative version is stored, but doneVersion reads any negative value back as null.
     */
    override fun markDone(version: Int) = prefs.edit { putInt(KEY_DONE_VERSION, version) }

    /** Where this scope left off. */
    override fun start(scopeKey: String): Int =
        prefs.getInt(startKey(scopeKey), 0).coerceAtLeast(0)

    override fun isFinished(scopeKey: String): Boolean =
        prefs.getBoolean(finishedKey(scopeKey), false)

    override fun record(scopeKey: String, nextStart: Int, finished: Boolean) {
        prefs.edit {
            // One edit commits the position and the flag together, and a negative nextStart is
            // saved as 0.
            putInt(startKey(scopeKey), nextStart.coerceAtLeast(0))
            putBoolean(finishedKey(scopeKey), finished)
        }
    }

    /** The lifetime tally of fixed items. */
    override fun fixed(): Int = prefs.getInt(KEY_FIXED, 0)

    override fun addFixed(count: Int) {
        // Zero or negative counts are ignored, so this never lowers the tally.
        if (count <= 0) return
        prefs.edit { putInt(KEY_FIXED, fixed() + count) }
    }

    override fun stopReported(): Boolean = prefs.getBoolean(KEY_STOP_REPORTED, false)

    override fun markStopReported() = prefs.edit { putBoolean(KEY_STOP_REPORTED, true) }

    /**
     * Because "" maps to "user", an empty key and the key "user" share the same entries.
     */
    private fun scopeName(scopeKey: String) = scopeKey.ifEmpty { "user" } // an empty scope key is stored as "user"

    private fun startKey(scopeKey: String) = "start.${scopeName(scopeKey)}"

    private fun finishedKey(scopeKey: String) = "finished.${scopeName(scopeKey)}"

    companion object {
        const val PREFS = "sort_index_sweep"
        private const val KEY_DONE_VERSION = "doneVersion"
        private const val KEY_FIXED = "fixed"
        private const val KEY_STOP_REPORTED = "stopReported"
    }
}
