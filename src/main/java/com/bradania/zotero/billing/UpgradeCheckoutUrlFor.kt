package com.bradania.zotero.billing

/** Upgrade checkout URL for [product], via the server. */
suspend fun BillingStore.upgradeCheckoutUrlFor(product: String): String? =
    serverSync.upgradeCheckoutUrl(product)
