package com.bradania.zotero.billing

import com.android.billingclient.api.Purchase

/**
 * The last owned Pro purchase that Play reported.
 *
 * A listing that no longer contains an owned Pro purchase is answered from
 * memory once such a purchase has been seen.
 */
internal class HeldPlayPurchase {

    /**
     * Only hold assigns this, and only with a non-null purchase, so it never returns to null once
     * set.
     */
    var purchase: Purchase? = null
        private set

    /**
     * Holds the first owned Pro purchase in [purchases]; a null list, or one
     * without such a purchase, keeps what is already held.
     */
    fun hold(purchases: List<Purchase>?) {
        // The elvis return leaves the held purchase untouched when nothing qualifies.
        purchase = purchases?.firstOrNull { isOwnedPro(it) } ?: return
    }

    /** The owned Pro purchase listed right now, else the held one. */
    fun ownedPro(listed: List<Purchase>): Purchase? =
        listed.firstOrNull { isOwnedPro(it) } ?: purchase

    companion object {
        /**
         * Both checks are required, so a pending Pro purchase does not count as owned.
         */
        fun isOwnedPro(purchase: Purchase): Boolean =
            purchase.products.contains(BradaniaProducts.PRO) &&
                purchase.purchaseState == Purchase.PurchaseState.PURCHASED
    }
}
