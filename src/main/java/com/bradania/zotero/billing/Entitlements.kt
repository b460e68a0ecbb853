package com.bradania.zotero.billing

/**
 * One verdict on what this person may use, judged at [now] from the trial start, Pro ownership and
 * whether the device clock was seen set back. The no-argument form is the verdict before anything
 * is known: no trial, nothing owned.
 */
data class Entitlements(
    val trialStartedAt: Long? = null,
    val ownsPro: Boolean = false,
    val rolledBack: Boolean = false,
    val now: Long = System.currentTimeMillis(),
) {
    /** Where the person stands; only [Purchased] and [TrialActive] unlock the paid actions. */
    sealed class State {
        /** Nothing owned and no trial started yet: the trial can be offered. */
        data object TrialAvailable : State()

        /** The trial runs, with [daysRemaining] whole or part days left (1 to [TRIAL_DAYS]). */
        data class TrialActive(val daysRemaining: Int) : State()

        /** The trial was started and is over. */
        data object TrialExpired : State()

        /** Pro is owned. */
        data object Purchased : State()
    }

    /** The state at [now]. A plain value, so callers can smart-cast it. */
    val state: State = when {
        ownsPro -> State.Purchased
        trialStartedAt == null -> State.TrialAvailable
        // A clock set back behind a time already seen cannot stretch a started trial.
        rolledBack -> State.TrialExpired
        now < trialStartedAt + TRIAL_MILLIS -> State.TrialActive(
            // Part days count as a whole day; a start ahead of this clock still shows 14.
            ((trialStartedAt + TRIAL_MILLIS - now + DAY_MILLIS - 1) / DAY_MILLIS).toInt().coerceAtMost(TRIAL_DAYS),
        )
        else -> State.TrialExpired
    }

    /** Whether the paid actions are open: Pro is owned or the trial runs. */
    val isUnlocked: Boolean
        get() = state == State.Purchased || state is State.TrialActive

    /** What is held right now, so a paywall can tell a fresh unlock from what was already there. */
    val owned: Set<EntitlementId>
        get() = when (state) {
            State.Purchased -> setOf(EntitlementId.PRO)
            is State.TrialActive -> setOf(EntitlementId.TRIAL)
            else -> emptySet()
        }

    /** Days left in a running trial, 0 otherwise. */
    val trialDaysRemaining: Int
        get() = (state as? State.TrialActive)?.daysRemaining ?: 0

    companion object {
        /** The trial's length in days. */
        const val TRIAL_DAYS = 14

        const val DAY_MILLIS = 86_400_000L

        /** 14 days, the same window [CachedLock] applies. */
        const val TRIAL_MILLIS = TRIAL_DAYS * DAY_MILLIS
    }
}
