package com.bradania.zotero.billing

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * The trial offer made once, after the reader spent three minutes in their first own paper and came
 * back to a quiet library. [init] opens the store; before it the offer is never owed.
 */
object FirstPaperReadOffer {
    /** A stay this long in an own paper makes the offer owed. */
    const val READ_MILLIS = 180_000L

    private const val PREFS = "first-paper-read-offer"
    private const val KEY_OWED = "owed"
    private const val KEY_SHOWN = "shown"

    @Volatile private var prefs: SharedPreferences? = null

    /** Opens the store. */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** The reader stayed long enough in an own paper; ignored once the offer was shown. */
    fun noteOwed() {
        val store = prefs ?: return
        if (!store.getBoolean(KEY_SHOWN, false)) store.edit { putBoolean(KEY_OWED, true) }
    }

    /** Whether the offer is owed and was not shown yet. */
    fun owed(): Boolean = prefs?.run { getBoolean(KEY_OWED, false) && !getBoolean(KEY_SHOWN, false) } ?: false

    /** The offer was shown: it is never owed again. */
    fun markShown() {
        prefs?.edit { putBoolean(KEY_SHOWN, true) }
    }

    /** One screen's time in own papers, read off [clock]. */
    class Stay(private val clock: () -> Long) {
        private var openedAt: Long? = null
        private var readMillis = 0L

        /** An own paper came on screen. */
        fun opened() {
            openedAt = clock()
        }

        /** The own paper left the screen; its time is added to the stay. */
        fun closed() {
            openedAt?.let { readMillis += clock() - it }
            openedAt = null
        }

        /** Whether to make the offer now: null while a paper is still open, else whether it is [owed]. */
        fun judge(owed: Boolean): Boolean? = if (openedAt != null) null else owed

        /** Takes the stay for an [owed] offer: true when the offer follows a long enough read on
         *  this screen rather than one from an earlier launch. The stay starts over. */
        fun take(owed: Boolean): Boolean = (owed && readMillis >= READ_MILLIS).also { readMillis = 0L }
    }
}
