package com.bradania.zotero.billing

import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.zotero.SignInFailure

/**
 * The single source of truth for *whether* a paywall is up, and which
 * message it carries.
 *
 * Only one paywall surface can be up at a time: presenting while one is
 * already up only swaps its message.
 */
internal object Paywall {

    /** The message shown. Null is no paywall. */
    var context by singletonStateOf<PaywallContext?>(null)
        private set

    /** The funnel's gate the paywall was reached from.
     *  Null while no paywall is up. */
    var gate: Analytics.PaywallGate? = null
        private set

    /** A purchase was just cancelled. The paywall stays up and says so. */
    var purchaseCancelledNote by singletonStateOf(false)
        private set

    /** A sign-in just failed after a hand-off from the paywall, together
     *  with the origin it was started from, so the failure is only shown
     *  on the surface that raised it. */
    private var failedSignIn by singletonStateOf<Pair<Analytics.SignInOrigin, Analytics.FailureReason>?>(null)

    /** The paywall handed over to a sign-in. Null means there is no
     *  sign-in in flight. */
    private var handedToSignIn: HandOver? = null

    /** Everything [handToSignIn] holds, copied out, so [signInEnded] can
     *  put the paywall back exactly where it was. */
    private data class HandOver(
        val context: PaywallContext,
        val gate: Analytics.PaywallGate?,
        val origin: Analytics.SignInOrigin,
    )

    /** Presents the paywall for [gate] if the current entitlements block it.
     *  Returns whether the caller may go on. */
    fun require(
        gate: Analytics.PaywallGate,
        reason: PaywallContext = PaywallContext.FEATURE_LOCKED,
        freeSurface: Boolean = false,
    ): Boolean {
        if (freeSurface) return true
        val entitlements = BillingStore.entitlements
        val context = blocked(entitlements, reason) ?: return true
        /**
         * When the trial would be offered but the gate is repaired first, the caller is still held
         * back, and no paywall is presented.
         */
        if (context == PaywallContext.TRIAL_OFFER && OpenRepairFirst.repairsInstead(gate, true)) {
            // A failure to log is swallowed so that it never changes the answer returned.
            runCatching {
                Log.d(
                    "BradaniaBilling",
                    "gate ${reason.name} (${gate.wire}) blocked (${entitlements.state}) → repair first",
                )
            }
            return false
        }
        runCatching {
            Log.d(
                "BradaniaBilling",
                "gate ${reason.name} (${gate.wire}) blocked (${entitlements.state}) → $context",
            )
        }
        present(context, gate)
        return false
    }

    /** Which paywall, if any, a surface handed its [reason] presents. Pure:
     *  [require] is the state-holding half. A person who can start the trial
     *  is offered it instead. */
    fun blocked(e: Entitlements, reason: PaywallContext, freeSurface: Boolean = false): PaywallContext? {
        // A free surface or unlocked entitlements never block, whatever the reason.
        if (freeSurface || e.isUnlocked) return null
        // The trial offer overrides any reason: with TrialAvailable, a SETTINGS reason still
        // yields TRIAL_OFFER.
        return if (e.state == Entitlements.State.TrialAvailable) PaywallContext.TRIAL_OFFER else reason
    }

    fun requirePaidSurface(
        gate: Analytics.PaywallGate,
        reason: PaywallContext = PaywallContext.FEATURE_LOCKED,
        freeSurface: Boolean = false,
    ): Boolean = require(gate, reason, freeSurface)

    /** Where the paywall should send a non-purchaser: someone who can still
     *  start the trial is counted at the second paper, everyone else at the
     *  download. */
    fun fetchGate(e: Entitlements = BillingStore.entitlements): Analytics.PaywallGate =
        if (e.state == Entitlements.State.TrialAvailable) {
            Analytics.PaywallGate.SECOND_PAPER
        } else {
            Analytics.PaywallGate.DOWNLOAD
        }

    /** A sample paper is free to read. */
    fun isFreeSurface(paper: OpenPaper?): Boolean = paper != null && paper.isSample

    /** What the person held when the paywall first appeared, so a fresh
     *  unlock can be told apart from entitlements they already had.
     *  Null outside a paywall. */
    var openedWith: Set<EntitlementId>? = null
        private set

    /** Records [owned] as the baseline the first time it is called after
     *  the paywall was presented, and returns the baseline. */
    fun onScreen(owned: Set<EntitlementId>): Set<EntitlementId> =
        openedWith ?: owned.also { openedWith = it }

    /** Opens the paywall on [reason]. The funnel and the per-paywall state
     *  are only reset when no paywall was up yet. */
    fun present(reason: PaywallContext, gate: Analytics.PaywallGate) {
        // When only the message is being swapped, the shown event is not recorded again, and the
        // gate, notes and baseline from the first presentation are kept.
        if (context == null) {
            Analytics.paywallShown(reason.wire, gate)
            this.gate = gate
            purchaseCancelledNote = false
            failedSignIn = null
            handedToSignIn = null
            openedWith = null
        }
        context = reason
    }

    /** Whether the paywall should close itself because a purchase landed:
     *  the person now holds an entitlement they did not hold when it opened. */
    fun closesOnUnlock(openedWith: Set<EntitlementId>, now: Set<EntitlementId>): Boolean =
        (now - openedWith).isNotEmpty()

    val isAwaitingSignIn: Boolean
        get() = handedToSignIn != null

    /** The failed sign-in to show, only when it came from [origin]. */
    fun signInFailure(origin: Analytics.SignInOrigin): Analytics.FailureReason? =
        failedSignIn?.takeIf { it.first == origin }?.second

    /** Hand the paywall over to a visible sign-in. It is put back by
     *  [signInEnded]. Null on [context] is the tap landing late, after the
     *  sheet has gone. */
    fun handToSignIn(origin: Analytics.SignInOrigin) {
        // The gate is read before it is cleared, so it travels with the hand-off.
        val was = context ?: return
        Analytics.paywallAction(Analytics.PaywallAction.SIGN_IN_FIRST)
        handedToSignIn = HandOver(was, gate, origin)
        failedSignIn = null
        // openedWith and the cancelled note are left as they are, so they are still in place when
        // the paywall comes back.
        context = null
        gate = null
    }

    /** The hand-off is over: the paywall comes back on the message and gate
     *  it had, naming the failure if there is one worth showing. [failure]
     *  null is success. Returns true for a successful sign-in started from
     *  the trial offer. */
    fun signInEnded(failure: Analytics.FailureReason?): Boolean {
        val was = handedToSignIn ?: return false
        handedToSignIn = null
        // The paywall is restored directly rather than through present, so no second shown event
        // fires and the unlock baseline survives.
        context = was.context
        gate = was.gate
        // Only failures that SignInFailure::shows accepts are kept, tagged with the origin that
        // started the sign-in.
        failedSignIn = failure
            ?.takeIf(SignInFailure::shows)
            ?.let { was.origin to it }
        return failure == null && was.origin == Analytics.SignInOrigin.TRIAL
    }

    /** Note that a purchase was cancelled, if a paywall is up to carry it. */
    fun notePurchaseCancelled() {
        // With no paywall up, the cancellation is dropped.
        if (context == null) return
        purchaseCancelledNote = true
    }

    fun dismiss(outcome: DismissOutcome = DismissOutcome.CLOSED) {
        val was = context
        // Only a close of a visible paywall is counted, and it is counted with the message and
        // gate it was showing. Unlocks and sign-ins clear the same state silently.
        if (outcome == DismissOutcome.CLOSED && was != null) {
            Analytics.paywallAction(Analytics.PaywallAction.CLOSE)
            Analytics.paywallDismissed(was.wire, gate)
        }
        context = null
        gate = null
        purchaseCancelledNote = false
        failedSignIn = null
        openedWith = null
    }

    /** Whether the sheet offers signing in before a web purchase. */
    fun offersPurchaseSignIn(webPurchase: Boolean, signedIn: Boolean): Boolean = webPurchase && !signedIn

    /** How a paywall was closed. Only [CLOSED] is counted as a dismissal. */
    enum class DismissOutcome { CLOSED, UNLOCKED, SIGN_IN }
}
