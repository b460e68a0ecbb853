package com.bradania.zotero.billing

import com.bradania.zotero.observability.Analytics

/** Gate precondition for [action]: unpaid actions proceed; paid ones go through [Paywall.require],
 *  with the annotate gate when the action names none. */
internal fun Paywall.requireFor(action: GatedAction, freeSurface: Boolean = false): Boolean {
    // Unpaid actions never reach the paywall; a false from require blocks the action.
    if (action.paid && !require(action.gate ?: Analytics.PaywallGate.ANNOTATE, action.reason, freeSurface)) {
        return false
    }
    return true
}
