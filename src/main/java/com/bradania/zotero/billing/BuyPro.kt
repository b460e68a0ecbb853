package com.bradania.zotero.billing

import android.app.Activity

/** Buy Pro through the store, from this activity. */
suspend fun Activity.buyPro() = BillingStore.purchasePro(this)
