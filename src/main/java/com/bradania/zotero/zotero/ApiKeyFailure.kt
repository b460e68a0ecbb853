package com.bradania.zotero.zotero

import androidx.annotation.StringRes
import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics

/**
 * Maps the reason an API-key attempt failed to the message shown to the user.
 */
object ApiKeyFailure {
    @StringRes
    fun message(reason: Analytics.FailureReason): Int = when (reason) {
        // AUTH shows the unknown-key message, REJECTED the no-library one; unlisted reasons share
        // a generic message.
        Analytics.FailureReason.AUTH -> R.string.api_key_failed_unknown
        Analytics.FailureReason.REJECTED -> R.string.api_key_failed_no_library
        Analytics.FailureReason.NETWORK -> R.string.sign_in_failed_network
        else -> R.string.sign_in_failed_other
    }
}
