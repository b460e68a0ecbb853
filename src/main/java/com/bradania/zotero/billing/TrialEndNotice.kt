package com.bradania.zotero.billing

/** Whether a trial found already over raises the expiry wall. */
object TrialEndNotice {
    /**
     * Once per trial: the trial is over, Play and the server have settled the verdict, and the wall
     * was not shown yet for this trial's start ([shownFor] is the start it was last shown for).
     */
    fun raisesExpiryWall(entitlements: Entitlements, shownFor: Long?, settled: Boolean): Boolean =
        settled && entitlements.state == Entitlements.State.TrialExpired &&
            entitlements.trialStartedAt != null && entitlements.trialStartedAt != shownFor
}
