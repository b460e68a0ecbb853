package com.bradania.zotero.billing

import android.content.Context

/**
 * Lock and trial answers derived from cached ownership, the server entitlement
 * cache and the trial clock, kept as pure functions with `Context` wrappers.
 *
 * The `Context` wrappers answer `false` (or `null`) when the cached facts
 * cannot be read.
 */
object CachedLock {

    /** Unlocked when Pro is owned, cached or on the server, or a fourteen-day trial is still running. */
    fun isPositivelyUnlocked(
        cachedOwnsPro: Boolean,
        anyServerPro: Boolean,
        trialStartedAt: Long?,
        now: Long,
    ): Boolean =
        cachedOwnsPro || anyServerPro ||
            (trialStartedAt != null && now < trialStartedAt + 1_209_600_000L)

    /** Locked only when nothing is owned and a trial was started and its fourteen days are over. */
    fun isPositivelyLocked(
        cachedOwnsPro: Boolean,
        anyServerPro: Boolean,
        trialStartedAt: Long?,
        now: Long,
    ): Boolean =
        !cachedOwnsPro && !anyServerPro &&
            trialStartedAt != null && now >= trialStartedAt + 1_209_600_000L

    /**
     * Answers false both when the facts cannot be read and when the answer is no, so this and
     * isPositivelyLocked can both be false at once; !isPositivelyUnlocked does not mean locked.
     */
    fun isPositivelyUnlocked(
        context: Context,
        now: Long = System.currentTimeMillis(),
    ): Boolean =
        facts(context, now)?.run {
            isPositivelyUnlocked(cachedOwnsPro, anyServerPro, trialStartedAt, now)
        } ?: false

    fun isPositivelyLocked(
        context: Context,
        now: Long = System.currentTimeMillis(),
    ): Boolean =
        facts(context, now)?.run {
            isPositivelyLocked(cachedOwnsPro, anyServerPro, trialStartedAt, now)
        } ?: false

    private class Facts(val cachedOwnsPro: Boolean, val anyServerPro: Boolean, val trialStartedAt: Long?)

    /**
     * Both caches are initialised before they are read; an exception from either init or read
     * turns the whole answer into null.
     */
    private fun facts(context: Context, now: Long): Facts? = runCatching {
        TrialClock.init(context)
        EntitlementServerCache.init(context)
        val shared = EntitlementServerCache.shared
        Facts(
            cachedOwnsPro = TrialClock.cachedOwnsPro,
            anyServerPro = shared.anyProOwned(),
            // The server's merged trial clock wins over the one kept on the device.
            trialStartedAt = shared.merged(now).trialStartedAtMillis
                ?: TrialClock.trialStartedAt,
        )
    }.getOrNull()

    /** A trial can be started only when nothing is owned and no trial was ever started. */
    fun isTrialAvailable(
        cachedOwnsPro: Boolean,
        anyServerPro: Boolean,
        trialStartedAt: Long?,
    ): Boolean =
        !cachedOwnsPro && !anyServerPro && trialStartedAt == null

    /**
     * now only picks the server's merged trial clock; the availability test itself ignores time.
     */
    fun isTrialAvailable(context: Context, now: Long = System.currentTimeMillis()): Boolean =
        facts(context, now)?.run {
            isTrialAvailable(cachedOwnsPro, anyServerPro, trialStartedAt)
        } ?: false

    /** The start of the running trial, or `null` when no trial is running. */
    fun runningTrialStart(context: Context, now: Long = System.currentTimeMillis()): Long? =
        facts(context, now)?.takeIf { isTrialRunning(it.cachedOwnsPro, it.anyServerPro, it.trialStartedAt, now) }
            ?.let { it.trialStartedAt!! }

    /**
     * Unlike isPositivelyUnlocked, owning Pro makes this false. The window is 1_209_600_000 ms,
     * fourteen days: a trial started at 0 runs while now < 1_209_600_000 and has ended at exactly
     * that instant.
     */
    fun isTrialRunning(
        cachedOwnsPro: Boolean,
        anyServerPro: Boolean,
        trialStartedAt: Long?,
        now: Long,
    ): Boolean =
        !cachedOwnsPro && !anyServerPro &&
            trialStartedAt != null && now < trialStartedAt + 1_209_600_000L
}
