package com.bradania.zotero.billing

/** Sync without reporting errors, then raise the expiry wall once. */
suspend fun BillingStore.syncThenRaiseExpiryWall(settled: Boolean) {
    syncWithServer(false)
    // Runs after the sync returns, so it follows the latest server state.
    raiseExpiryWallOnce(settled)
}
