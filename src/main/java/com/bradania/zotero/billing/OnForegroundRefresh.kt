package com.bradania.zotero.billing

import com.bradania.zotero.help.DesktopUnlockedNote
import com.bradania.zotero.zotero.AccountStore

/**
 * Called when the app returns to the foreground: refresh entitlements and
 * trial notices, and if a web checkout was opened, resume its unlock hand-off.
 */
suspend fun BillingStore.onForegroundRefresh() {
    refreshEntitlements()
    TrialNotices.refreshAll(app, entitlements)
    if (!awaitingWebPurchase) return
    syncWithServer(true)
    // awaitingWebPurchase stays set until the sync shows Pro, so every return to the foreground
    // retries the hand-off.
    if (entitlements.ownsPro) {
        awaitingWebPurchase = false
        DesktopUnlockedNote.noteUnlocked(AccountStore.activeId != null)
    }
}
