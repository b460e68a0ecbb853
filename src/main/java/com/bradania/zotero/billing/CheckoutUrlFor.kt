package com.bradania.zotero.billing

/** Web checkout URL for [product], via the server. */
suspend fun BillingStore.checkoutUrlFor(product: String): String? =
    serverSync.checkoutUrl(product)
