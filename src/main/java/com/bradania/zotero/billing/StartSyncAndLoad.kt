package com.bradania.zotero.billing

/** Initial reconciliation after Play Billing opens: sync with the server when
 *  a deferred purchase other than Pro is pending, then load products. */
suspend fun BillingStore.startSyncAndLoad() {
    refreshEntitlements()
    // A deferred Pro purchase alone does not trigger a server sync here.
    if (deferred.entries().any { it != BradaniaProducts.PRO }) syncWithServer(true)
    loadProducts()
}
