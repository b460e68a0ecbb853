package com.bradania.zotero.billing

import androidx.compose.ui.platform.UriHandler

/**
 * Buy or upgrade Pro in the web checkout, opening the returned link if there is one.
 * A link that cannot be opened is ignored.
 */
suspend fun openWebPurchase(upgrade: Boolean, uriHandler: UriHandler) {
    val uri = if (upgrade) BillingStore.purchaseUpgradeOnWeb() else BillingStore.purchaseOnWeb()
    // A null link leaves the web checkout unopened, and an error while opening the link is
    // swallowed.
    if (uri != null) runCatching { uriHandler.openUri(uri) }
}
