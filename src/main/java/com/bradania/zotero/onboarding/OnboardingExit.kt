package com.bradania.zotero.onboarding

import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.Analytics

/**
 * The onboarding exit points and their analytics mapping, kept off the
 * composables so it's JVM-testable.
 */
enum class OnboardingExit {
    /** Per-page Skip. */
    SKIP,

    /** The last page's sign-in card. */
    SIGN_IN,

    /** The last page's sample card. */
    SAMPLE,

    /** The last page's "open your own PDF" card. */
    OWN_PDF,

    ;

    /**
     * Outcome of one sign-in attempt: either the onboarding closes with the
     * sign-in result, or it stays on the last page.
     */
    sealed interface AfterSignIn {
        /**
         * reason is null only for SUCCESS; a FAILED close carries the failure.
         */
        data class Closes(
            val signIn: Analytics.OnboardingSignIn,
            val reason: Analytics.FailureReason?,
        ) : AfterSignIn

        data class StaysOnLastPage(
            /** True when the user cancelled rather than a real failure occurred. */
            val backedOut: Boolean,
        ) : AfterSignIn
    }

    /**
     * In on(), any page at or past pageCount - 1 counts as the last: with pageCount 4, page 3 gets
     * the last-page exits, and a pageCount of 0 gives them for every page.
     */
    companion object {
        /** The exits a page can produce: Skip on a middle page, the last page's choice on the last. */
        fun on(
            page: Int,
            pageCount: Int,
            edition: BradaniaEdition = BradaniaEdition.current,
        ): List<OnboardingExit> = if (page >= pageCount - 1) lastPage(edition) else listOf(SKIP)

        // The last page swaps the sign-in card for the account-free
        // "open your own PDF" path on an edition without a library account.
        fun lastPage(edition: BradaniaEdition = BradaniaEdition.current): List<OnboardingExit> =
            if (edition.hasLibraryAccount) {
                listOf(OnboardingExit.SAMPLE, OnboardingExit.SIGN_IN)
            } else {
                listOf(OnboardingExit.SAMPLE, OnboardingExit.OWN_PDF)
            }

        /**
         * A null failure means success. CANCELLED always stays on the last page as backedOut,
         * whatever staysAfterFailure says.
         */
        fun afterSignIn(
            failure: Analytics.FailureReason?,
            staysAfterFailure: Boolean = false,
        ): AfterSignIn =
            when (failure) {
                null -> AfterSignIn.Closes(Analytics.OnboardingSignIn.SUCCESS, null)
                Analytics.FailureReason.CANCELLED -> AfterSignIn.StaysOnLastPage(backedOut = true)
                // A real failure stays on the last page only when the caller can recover
                // there; otherwise the onboarding closes with the failure reason.
                else -> {
                    if (staysAfterFailure) {
                        // backedOut false marks a real failure the caller can recover from here.
                        AfterSignIn.StaysOnLastPage(backedOut = false)
                    } else {
                        AfterSignIn.Closes(Analytics.OnboardingSignIn.FAILED, failure)
                    }
                }
            }
    }
}
