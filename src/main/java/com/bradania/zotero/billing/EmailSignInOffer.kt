package com.bradania.zotero.billing

/**
 * Where to offer an email-only account on the purchase screen.
 *
 * Pure over three flags so the placement is tested rather than written twice.
 */
object EmailSignInOffer {

    enum class Place { UNDER_ZOTERO_SIGN_IN, BESIDE_RESTORE }

    /**
     * Being signed in to Zotero or already having an email account hides the offer; otherwise it
     * goes under the Zotero sign-in when that is shown, else beside restore.
     */
    fun onPurchaseScreen(signedInToZotero: Boolean, hasEmailAccount: Boolean, zoteroSignInOnScreen: Boolean): Place? =
        if (signedInToZotero || hasEmailAccount) {
            null
        } else if (zoteroSignInOnScreen) {
            Place.UNDER_ZOTERO_SIGN_IN
        } else {
            Place.BESIDE_RESTORE
        }

    /** Whether an unlocked member with neither a Zotero sign-in nor an email account should be offered a carry. */
    fun carry(isUnlocked: Boolean, signedInToZotero: Boolean, hasEmailAccount: Boolean): Boolean =
        isUnlocked && !signedInToZotero && !hasEmailAccount
}
