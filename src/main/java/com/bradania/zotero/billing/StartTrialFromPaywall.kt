package com.bradania.zotero.billing

/** Start the Pro trial. */
suspend fun startTrialFromPaywall() = BillingStore.startTrial()
