package com.bradania.zotero.ai

import android.content.Context
import com.bradania.zotero.R

/** Renders [OwnKeyMessage.of]'s category as a string resource or text. */
object OwnKeyMessages {

    /** The string resource for the error's category. */
    fun res(error: Throwable): Int = res(OwnKeyMessage.of(error))

    /**
     * The when is exhaustive, so a new OwnKeyMessage entry needs its resource here.
     */
    fun res(message: OwnKeyMessage): Int = when (message) {
        OwnKeyMessage.UNAUTHORIZED -> R.string.ai_own_key_error_unauthorized
        OwnKeyMessage.RATE_LIMITED -> R.string.ai_own_key_error_rate_limited
        OwnKeyMessage.REFUSED -> R.string.ai_own_key_error_refused
        OwnKeyMessage.REJECTED -> R.string.ai_own_key_error_rejected
        OwnKeyMessage.UNAVAILABLE -> R.string.ai_own_key_error_unavailable
        OwnKeyMessage.EMPTY -> R.string.ai_own_key_error_empty
        OwnKeyMessage.NETWORK -> R.string.ai_own_key_error_network
    }

    /**
     * The message text. A rejection's `%1$s` is filled with the provider's
     * [OwnKeyClient.Failure.detail], or left empty; every other message ignores it.
     */
    fun text(context: Context, error: Throwable): String {
        val res = res(error)
        // Only the top-level error is read. A rejection found deeper in the cause chain fills the
        // placeholder with empty text.
        val rejection = error as? OwnKeyClient.Failure
        return when (res) {
            // The detail is inserted as given, with no trimming or length limit.
            R.string.ai_own_key_error_rejected -> context.getString(res, rejection?.detail.orEmpty())
            else -> context.getString(res)
        }
    }
}
