package com.bradania.zotero.billing

import android.content.Context
import android.content.SharedPreferences
import androidx.core.content.edit

/**
 * The device side of the trial: when the trial was started here, the Play ownership last seen
 * (so a buyer is not locked while Play is slow), and the latest time ever seen, from this clock
 * or the server's, so a clock set back is noticed.
 */
object TrialClock {
    private const val PREFS = "trial"
    private const val KEY_STARTED = "trialStartedAt"
    private const val KEY_LATEST = "latestSeenAt"
    private const val KEY_OWNS_PRO = "cachedOwnsPro"

    /** How far this clock may fall behind the latest time seen before it counts as set back:
     *  drift and a server a little ahead stay under it. */
    const val ROLLBACK_SLACK_MILLIS = 60 * 60 * 1000L

    /** One look at the clock: [now], and whether it was behind a time already seen. */
    data class Reading(val now: Long, val wasRolledBack: Boolean)

    @Volatile private var prefs: SharedPreferences? = null

    /** The device clock; replaceable in tests. */
    internal var clock: () -> Long = System::currentTimeMillis

    /** Opens the store; repeat calls open the same file again. */
    fun init(context: Context) {
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
    }

    /** When the trial was started on this device, or null. */
    val trialStartedAt: Long?
        get() = prefs?.getLong(KEY_STARTED, -1L)?.takeIf { it >= 0L }

    /** Whether Play owned Pro at its last answer. */
    val cachedOwnsPro: Boolean
        get() = prefs?.getBoolean(KEY_OWNS_PRO, false) ?: false

    /** Keeps Play's latest answer on Pro for the next launch. */
    fun cache(ownsPro: Boolean) {
        prefs?.edit { putBoolean(KEY_OWNS_PRO, ownsPro) }
    }

    /** Starts the trial now; a trial already started keeps its start. */
    fun startTrial() {
        if (trialStartedAt != null) return
        val now = observe().now
        prefs?.edit(commit = true) { putLong(KEY_STARTED, now) }
    }

    /** Reads the clock, notes [serverTime] (the server's clock at its last answer) as seen, and
     *  tells whether this clock is behind the latest time seen. */
    fun observe(serverTime: Long? = null): Reading {
        val now = clock()
        val latest = maxOf(prefs?.getLong(KEY_LATEST, 0L) ?: 0L, serverTime ?: 0L)
        if (now > latest || serverTime != null) prefs?.edit { putLong(KEY_LATEST, maxOf(now, latest)) }
        return Reading(now, now < latest - ROLLBACK_SLACK_MILLIS)
    }
}
