package com.bradania.zotero.billing

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit

/**
 * Whether this person may buy Pro as an upgrade from a Student purchase, and the notes kept around
 * that checkout: who the server refused, and an upgrade checkout waiting to be credited.
 *
 * [studentPurchases] lists the Student purchases the server reported; [prefs] is null until
 * billing has started, and the notes are then dropped.
 */
class StudentUpgradeEligibility(
    private val studentPurchases: () -> List<EntitlementServer.StudentPurchase>,
    private val prefs: () -> SharedPreferences?,
) {
    /** Where the eligibility was found. [wire] is the value reported to analytics. */
    enum class Source(val wire: String) {
        /** A signed-in account holds a Student purchase. */
        ACCOUNT("account"),
    }

    /** Why this person may upgrade, or null when they may not. Read in composition. */
    var source by mutableStateOf<Source?>(null)
        private set

    /** Re-reads the Student purchases: one that is not revoked makes the upgrade available. */
    fun refresh() {
        source = if (studentPurchases().any { !it.revoked }) Source.ACCOUNT else null
    }

    /** Whether the server refused the upgrade to [userId] before. */
    fun wasRefused(userId: String): Boolean =
        prefs()?.getStringSet(KEY_REFUSED, null)?.contains(userId) == true

    /** The server refused [accountId] the upgrade: it is not offered the upgrade checkout again. */
    fun noteNotEligible(accountId: String) {
        val store = prefs() ?: return
        store.edit { putStringSet(KEY_REFUSED, store.getStringSet(KEY_REFUSED, null).orEmpty() + accountId) }
    }

    /** An upgrade checkout was opened; the next landed web purchase counts as the upgrade. */
    fun noteCheckoutOpened() {
        prefs()?.edit { putBoolean(KEY_PENDING, true) }
    }

    /** Whether an upgrade checkout was waiting to be credited; true once, then cleared. */
    fun claimPending(): Boolean {
        val store = prefs() ?: return false
        if (!store.getBoolean(KEY_PENDING, false)) return false
        store.edit { remove(KEY_PENDING) }
        return true
    }

    companion object {
        private const val KEY_REFUSED = "upgrade.refused"
        private const val KEY_PENDING = "upgrade.checkoutPending"

        /** The upgrade row replaces the buy row only on the web route, for an eligible person who
         *  does not own Pro yet. */
        fun showsUpgradeRow(webPurchase: Boolean, eligible: Boolean, state: Entitlements.State): Boolean =
            webPurchase && eligible && state != Entitlements.State.Purchased

        /**
         * Offers e-mail sign-in to find a Student purchase: on the web route, on a device that has
         * seen a student hand-off, while no eligibility is known, nobody is signed in by e-mail,
         * no other e-mail link is on the sheet, and Pro is not owned.
         */
        fun offersEmailSignInForUpgrade(
            webPurchase: Boolean,
            seenHandoff: Boolean,
            eligible: Boolean,
            signedInByEmail: Boolean,
            emailLinkShown: Boolean,
            state: Entitlements.State,
        ): Boolean =
            webPurchase && seenHandoff && !eligible && !signedInByEmail && !emailLinkShown &&
                state != Entitlements.State.Purchased
    }
}
