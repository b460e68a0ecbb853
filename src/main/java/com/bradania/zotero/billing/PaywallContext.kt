package com.bradania.zotero.billing

/**
 * Why the paywall is open.
 *
 * The same sheet is put up from several places, and each one carries its
 * own message. [wire] is the value reported to analytics.
 */
enum class PaywallContext(val wire: String) {
    /** The sheet offers the trial. */
    TRIAL_OFFER("trialOffer"),
    /** The trial started and has since ended. */
    TRIAL_EXPIRED("trialExpired"),
    /**
     * This is the reason Paywall.require uses when a caller names none.
     */
    FEATURE_LOCKED("featureLocked"),
    /** Importing from the device itself. */
    LOCAL_IMPORT("localImport"),
    SETTINGS("settings"),
    /** The open-paper gate's wording. */
    FIRST_PAPER_READ("firstPaperRead"),
}
