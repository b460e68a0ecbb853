/*
 * Refreshes entitlements, then syncs with the server, then clears busy.
 */
package com.bradania.zotero.billing

/** Post-purchase re-sync. */
suspend fun BillingStore.resyncAfterPurchase() {
    refreshEntitlements()
    syncWithServer(true)
    // Cleared last, so busy stays set until both refreshes return.
    busy = null
}
