package com.bradania.zotero.billing

import com.android.billingclient.api.BillingResult
import com.android.billingclient.api.Purchase

/** Forwards Play Billing purchase updates to the store. */
class PurchaseUpdateListener : (BillingResult, List<Purchase>?) -> Unit {
    override fun invoke(result: BillingResult, purchases: List<Purchase>?) {
        // purchases may be null; it is forwarded unchanged along with the result.
        BillingStore.onPurchasesUpdated(result, purchases)
    }
}
