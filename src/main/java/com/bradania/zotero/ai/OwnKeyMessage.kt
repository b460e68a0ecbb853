package com.bradania.zotero.ai

import com.bradania.zotero.translation.TranslationOffloadProvider

/**
 * The category of an offloaded call's failure that the interface shows; [wire] is its
 * string form.
 */
enum class OwnKeyMessage(val wire: String) {
    UNAUTHORIZED("unauthorized"),
    RATE_LIMITED("rate_limited"),
    REFUSED("refused"),
    REJECTED("rejected"),
    UNAVAILABLE("unavailable"),
    EMPTY("empty"),
    NETWORK("network"),
    ;

    /**
     * of never returns null. behind returns null for REJECTED or when nothing is recognised.
     */
    companion object {
        /** Walks the cause chain to the first recognised failure; anything else counts as [NETWORK]. */
        fun of(error: Throwable): OwnKeyMessage = causes(error).firstNotNullOfOrNull(::own) ?: NETWORK

        /**
         * The category behind the error, or `null` when none is recognised or the request
         * was rejected.
         */
        fun behind(error: Throwable): OwnKeyMessage? = when (val message = causes(error).firstNotNullOfOrNull(::own)) {
            // A REJECTED met first in the chain hides any recognised cause below it.
            REJECTED -> null
            else -> message
        }

        /** At most 8 deep, and a cause that is its own cause ends the chain. */
        private fun causes(error: Throwable): Sequence<Throwable> =
            generateSequence(error) { it.cause.takeIf { cause -> cause != it } }.take(8)

        /**
         * A NOT_READY gate failure gives null, so the search moves on to deeper causes and may end
         * at NETWORK. A gate DECLINED reads as REFUSED.
         */
        private fun own(error: Throwable): OwnKeyMessage? = when (error) {
            is OwnKeyClient.Failure -> when (error.kind) {
                OwnKeyClient.Failure.Kind.UNAUTHORIZED -> UNAUTHORIZED
                OwnKeyClient.Failure.Kind.RATE_LIMITED -> RATE_LIMITED
                OwnKeyClient.Failure.Kind.REFUSED -> REFUSED
                OwnKeyClient.Failure.Kind.REJECTED -> REJECTED
                OwnKeyClient.Failure.Kind.UNAVAILABLE -> UNAVAILABLE
                OwnKeyClient.Failure.Kind.EMPTY -> EMPTY
                OwnKeyClient.Failure.Kind.NETWORK -> NETWORK
            }
            is OwnKeyGate.Failure -> if (error.reason == OwnKeyGate.Failure.Reason.DECLINED) REFUSED else null
            is TranslationOffloadProvider.Declined -> REFUSED
            is TextGenerationException ->
                if (error.reason == TextGenerationException.Reason.REFUSED) REFUSED else null
            else -> null
        }
    }
}
