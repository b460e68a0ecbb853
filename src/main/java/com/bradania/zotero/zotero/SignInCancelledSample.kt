package com.bradania.zotero.zotero

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.ui.singletonStateOf

/**
 * Remembers this launch that the user started signing in and backed out, so a sample library can be
 * offered in its place.
 */
object SignInCancelledSample {
    /**
     * True once a sign-in has ended in a `CANCELLED` failure this launch. Set via [noteSignInEnded].
     * Compose-readable — see [singletonStateOf] — so the offer appears as soon as a cancel lands
     * ([showsSample]).
     */
    var cancelledThisLaunch by singletonStateOf(false)
        private set

    /** Records how a sign-in attempt ended; a back-out marks [cancelledThisLaunch]. */
    fun noteSignInEnded(reason: Analytics.FailureReason?, via: Analytics.SignInVia = Analytics.SignInVia.WEB) {
        // Only ever set to true here, so once a back-out lands the offer stays available for the
        // rest of the launch.
        if (backedOut(reason, via)) cancelledThisLaunch = true
    }

    /**
     * Whether the way sign-in ended counts as backing out: a cancellation that did not come from the
     * API-key field.
     */
    fun backedOut(reason: Analytics.FailureReason?, via: Analytics.SignInVia): Boolean =
        reason == Analytics.FailureReason.CANCELLED && via != Analytics.SignInVia.API_KEY

    /**
     * Whether the sample offer shows right now; the first time it does, reports it once via [noteShown].
     */
    @Composable
    fun showsSampleNow(failureShown: Boolean, offered: Boolean = true): Boolean {
        // offered = false hides the offer and also skips the SHOWN report.
        val shows = offered && showsSample(cancelledThisLaunch, failureShown)
        // LaunchedEffect(Unit) fires once per composition entry, and noteShown's flag further
        // limits the SHOWN report to once per launch across recompositions and new screens.
        if (shows) LaunchedEffect(Unit) { noteShown() }
        return shows
    }

    /**
     * Plain field, not Compose state: nothing draws from it, it only gates the one-time SHOWN
     * report.
     */
    private var shownTold = false
    fun noteShown() {
        if (shownTold) return; shownTold = true
        Analytics.onboardingAfterCancel(Analytics.AfterCancelAction.SHOWN)
    }

    /** Records the user's response to the offer: opening the sample, or signing in. */
    fun noteSample() = Analytics.onboardingAfterCancel(Analytics.AfterCancelAction.SAMPLE)
    fun noteSignIn() = Analytics.onboardingAfterCancel(Analytics.AfterCancelAction.SIGN_IN)

    /**
     * Clears both flags so one test's cancel or report does not carry into the next.
     */
    internal fun resetForTests() {
        cancelledThisLaunch = false
        shownTold = false
    }

    /**
     * Whether the sample-library offer shows for this signed-out state: only after a cancelled sign-in,
     * and not while a sign-in failure message is showing.
     */
    fun showsSample(cancelledThisLaunch: Boolean, failureShown: Boolean): Boolean =
        cancelledThisLaunch && !failureShown
}
