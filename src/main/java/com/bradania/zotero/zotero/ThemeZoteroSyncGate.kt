package com.bradania.zotero.zotero

import java.util.HashMap
import java.util.HashSet
import java.util.concurrent.CancellationException
import kotlinx.coroutines.delay

/** TTL gate and bounded retry read for Zotero pulls, plus one-time warning announcements. */
class ThemeZoteroSyncGate {

    // (account, theme) -> time of the last check.
    private val lastChecked = HashMap<String, Long>()

    // (theme, note, version) both-edited announcements.
    private val announced = HashSet<String>()

    /** True AND records the timestamp when none is held or the window has elapsed. */
    fun shouldCheck(theme: String, account: String, nowMillis: Long = System.currentTimeMillis()): Boolean = synchronized(this) {
        val key = checkKey(theme, account)
        // Due exactly at the interval: stamped at 1_000_000, due from 1_180_000. A clock earlier
        // than the stamp gives a negative gap, so it is not due.
        val due = lastChecked[key] == null || nowMillis - lastChecked[key]!! >= INTERVAL_MILLIS
        // Stamping inside the same lock keeps a second caller in the window from also checking.
        if (due) lastChecked[key] = nowMillis
        due
    }

    /** Records a check made at [nowMillis]. */
    fun noteChecked(theme: String, account: String, nowMillis: Long = System.currentTimeMillis()) = synchronized(this) { lastChecked[checkKey(theme, account)] = nowMillis }

    /** Clears the check stamp so the next [shouldCheck] is due at once. */
    fun missed(theme: String, account: String) {
        synchronized(this) { lastChecked.remove(checkKey(theme, account)) }
    }

    /** Runs [check] once plus one retry per entry of [waits], sleeping that long before each retry;
     *  [failed] hears each exception with the attempt number. Returns the first non-BUSY result.
     *  A BUSY result or an exhausted budget returns null; those and any thrown error clear the
     *  check stamp via [missed]. */
    suspend fun look(
        theme: String,
        account: String,
        waits: LongArray = RETRY_WAITS_MILLIS,
        failed: (Exception, Int) -> Unit = { _, _ -> },
        check: suspend () -> ThemeZoteroSend.Result?
    ): ThemeZoteroSend.Result? {
        try {
            // Inclusive range gives waits.size + 1 attempts, four by default, with up to 19 s of
            // sleeping.
            for (attempt in 0..waits.size) {
                if (attempt > 0) delay(waits[attempt - 1])
                try {
                    val result = check()
                    // A null result returns too; BUSY is not retried, only thrown exceptions are.
                    if (result != ThemeZoteroSend.Result.BUSY) return result
                    break
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    failed(e, attempt + 1)
                }
            }
        } catch (e: Throwable) {
            // Any throwable, including cancellation or one thrown by failed, clears the stamp
            // before rethrowing.
            missed(theme, account)
            throw e
        }
        missed(theme, account)
        return null
    }

    /** True the FIRST time (theme, note, version) is on view — and only then. */
    @Synchronized
    fun shouldAnnounceBoth(theme: String, record: ThemeZoteroNoteRecord?): Boolean {
        // The unit separator keeps parts from running together; a null record keys as empty and
        // -1.
        val key = "$theme\u001f${record?.key ?: ""}\u001f${record?.version ?: -1}"
        return announced.add(key)
    }

    /** The held-edit and both-edited warnings share one key, so a held edit surfaces once per
     *  version too; BUSY is never announced, any other result always is. */
    fun shouldAnnounce(result: ThemeZoteroSend.Result, theme: String, record: ThemeZoteroNoteRecord?): Boolean = when (result) {
        ThemeZoteroSend.Result.BOTH_EDITED, ThemeZoteroSend.Result.HELD -> shouldAnnounceBoth(theme, record)
        ThemeZoteroSend.Result.BUSY -> false
        else -> true
    }

    private fun checkKey(theme: String, account: String): String = "$account\u001f$theme"

    companion object {
        /** Minimum time between checks of one (account, theme). */
        const val INTERVAL_MILLIS: Long = 180_000L

        /** Three re-looks after the first attempt, after 2/5/12 seconds. */
        val RETRY_WAITS_MILLIS = longArrayOf(2_000L, 5_000L, 12_000L)

        val shared = ThemeZoteroSyncGate()
    }
}
