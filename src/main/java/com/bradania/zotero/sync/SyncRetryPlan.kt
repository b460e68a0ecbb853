package com.bradania.zotero.sync

/**
 * Shared retry, waiting, and settlement rules for both sync-engine phases.
 */
internal object SyncRetryPlan {

    /**
     * Wait before the given retry: 5s -> 15s -> 30s -> 1m -> 2m, then 5 minutes.
     */
    fun waitSeconds(wait: Int): Int =
        WAIT_LADDER.getOrNull(wait - 1) ?: LONG_WAIT_SECONDS

    val LADDER_WAITS: Int get() = WAIT_LADDER.size

    const val OFFLINE_FALLBACK_SECONDS: Int = 300

    /**
     * Exponential backoff inside one uninterrupted run.
     *
     * 1, 2, 4, 8, 16, 32, then a flat 60 seconds.
     */
    fun delaySeconds(attempt: Int): Int =
        minOf(60, 1 shl (attempt - 1).coerceIn(0, 6))

    const val MAX_ATTEMPTS = 8

    enum class Verdict { SETTLED, RETRY, WAIT, REJECTED }

    /**
     * Classifies a finished sync pass: wait while a blocking cause clears, retry, report
     * permanently rejected changes, or settle.
     */
    fun verdict(
        threw: Boolean,
        pushFailures: Int,
        permanentFailures: Int,
        hasPendingWork: Boolean,
        failure: SyncFailureKind? = null,
        linePushFailures: Int = 0,
    ): Verdict {
        // lineOffline is false here because only whether to wait matters, not which kind.
        if (behindTheLine(threw, failure, pushFailures, permanentFailures, linePushFailures, false) != null) {
            return Verdict.WAIT
        }
        if (threw) {
            // A cancelled pass with no pending work settles instead of retrying.
            if (failure == SyncFailureKind.CANCELLED && !hasPendingWork) return Verdict.SETTLED
            return Verdict.RETRY
        }

        // Retryable failures. With 3 failures of which 1 is permanent, 2 remain and the pass
        // retries; REJECTED only when every failure is permanent.
        val advanced = pushFailures - permanentFailures
        return when {
            advanced > 0 -> Verdict.RETRY
            permanentFailures > 0 -> Verdict.REJECTED
            hasPendingWork -> Verdict.RETRY
            else -> Verdict.SETTLED
        }
    }

    /**
     * The cause holding a pass back until it clears, or null: a thrown failure that clears on its
     * own, or a push whose retryable failures were all at the line.
     */
    fun behindTheLine(
        threw: Boolean,
        failure: SyncFailureKind?,
        pushFailures: Int,
        permanentFailures: Int,
        linePushFailures: Int,
        lineOffline: Boolean,
    ): SyncFailureKind? {
        if (threw) return failure?.takeIf { it.clearsOnItsOwn }

        val advanced = pushFailures - permanentFailures > 0
        // Waits only when every retryable failure hit the line. For example, 4 failures with 1
        // permanent and 3 at the line gives UNREACHABLE, while 2 at the line gives null.
        if (!advanced || linePushFailures < pushFailures - permanentFailures) return null
        return if (lineOffline) SyncFailureKind.OFFLINE else SyncFailureKind.UNREACHABLE
    }

    data class RetryStatus(val delaySeconds: Int, val attempt: Int, val max: Int, val paused: Boolean = false)

    /**
     * Indexed by retry number minus one, so retry 6 and above, or 0 and below, falls outside and
     * gets LONG_WAIT_SECONDS.
     */
    private val WAIT_LADDER = listOf(5, 15, 30, 60, 120)
    private const val LONG_WAIT_SECONDS = 300
}
