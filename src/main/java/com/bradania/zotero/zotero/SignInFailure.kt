package com.bradania.zotero.zotero

import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics

/**
 * Shared copy decision for a sign-in attempt that failed.
 * A cancelled attempt (the user backed out) is intentional, not a failure, so it shows nothing.
 */
object SignInFailure {
    /** Whether a failure message should show. */
    fun shows(reason: Analytics.FailureReason?): Boolean = reason != null && reason != Analytics.FailureReason.CANCELLED

    /** Message for a real (non-cancelled) failure. */
    fun message(reason: Analytics.FailureReason): Int = if (reason == Analytics.FailureReason.NETWORK) R.string.sign_in_failed_network else R.string.sign_in_failed_other
}
