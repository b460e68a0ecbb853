package com.bradania.zotero.billing

/** Load the store's products for the purchase row. */
suspend fun loadPurchaseProducts() = BillingStore.loadProducts(true)
