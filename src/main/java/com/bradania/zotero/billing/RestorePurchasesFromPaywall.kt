package com.bradania.zotero.billing

/** Ask the store to restore purchases. */
suspend fun restorePurchasesFromPaywall() = BillingStore.restore()
