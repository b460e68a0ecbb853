package com.bradania.zotero.billing

import com.bradania.zotero.observability.Analytics

/**
 * Carrying a Paddle purchase and a trial clock between an email account and
 * a library account.
 */
object EmailAccountCarry {

    /**
     * Clocks within one second of the earliest count as the same trial and are not claimed.
     */
    private const val SAME_TRIAL_MILLIS = 1_000L

    /** The purchase source the carry is open to. */
    const val PADDLE = "paddle"

    /** The email account owns a Paddle purchase that the library account does not. */
    fun sharesPurchase(email: EntitlementServerCache.Entry, library: EntitlementServerCache.Entry): Boolean =
        email.proOwned && email.proSource == PADDLE && !library.proOwned

    /** The earliest trial clock either account holds. */
    fun trialStart(email: EntitlementServerCache.Entry, library: EntitlementServerCache.Entry): Long? =
        listOfNotNull(email.trialStartedAtMillis, library.trialStartedAtMillis).minOrNull()

    /**
     * Whether a trial clock is not already at the earliest start, allowing
     * [SAME_TRIAL_MILLIS] of slack. `null` is behind.
     */
    fun trialIsBehind(startMillis: Long?, earliestMillis: Long): Boolean =
        startMillis == null || startMillis - earliestMillis > SAME_TRIAL_MILLIS

    /**
     * The accounts, other than those in [skip], whose trial clock is behind
     * the earliest start, each paired with that start; empty when neither
     * account has a trial clock.
     */
    fun trialClaims(
        emailId: String,
        email: EntitlementServerCache.Entry,
        libraryId: String,
        library: EntitlementServerCache.Entry,
        skip: Set<String> = emptySet(),
    ): List<TrialClaim> {
        // With no trial clock on either account there is nothing to align.
        val earliest = trialStart(email, library) ?: return emptyList()
        // Example: email started at 1_000 and library at 5_000 gives earliest 1_000; only the
        // library is behind, so one claim (libraryId, 1_000). A library at 1_800 is within the
        // slack and gets no claim; a null start always does.
        return listOf(emailId to email.trialStartedAtMillis, libraryId to library.trialStartedAtMillis)
            .filter { (accountId, start) -> accountId !in skip && trialIsBehind(start, earliest) }
            .map { (accountId, _) -> TrialClaim(accountId, earliest) }
    }

    /**
     * Remembers refused carries and, after a failure, when to try again.
     */
    class Ledger {

        private var retryAfter: Long? = null
        private val refusals = HashSet<String>()

        /**
         * force skips the wait; with no recorded failure carrying is allowed. After failed(0) it
         * is allowed again from 900_000.
         */
        fun mayCarry(force: Boolean, now: Long): Boolean =
            force || retryAfter?.let { now >= it } ?: true

        fun wasRefused(what: Analytics.EmailCarried, pair: String, accountId: String): Boolean =
            key(what, pair, accountId) in refusals

        fun refused(what: Analytics.EmailCarried, pair: String, accountId: String) {
            refusals += key(what, pair, accountId)
        }

        fun failed(now: Long) {
            retryAfter = now + RETRY_MILLIS
        }

        /**
         * A success clears only the retry wait; refusals stay until forget.
         */
        fun carried() {
            retryAfter = null
        }

        /** Clears the refusals and the retry wait. */
        fun forget() {
            refusals.clear()
            retryAfter = null
        }

        private fun key(what: Analytics.EmailCarried, pair: String, accountId: String): String =
            "${what.wire} $pair>$accountId"

        companion object {
            /** Wait after a failed carry before trying again. */
            const val RETRY_MILLIS = 15 * 60 * 1_000L
        }
    }

    class TrialClaim(val accountId: String, val startMillis: Long)
}
