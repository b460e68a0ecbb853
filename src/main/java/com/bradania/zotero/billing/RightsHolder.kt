package com.bradania.zotero.billing

import com.bradania.zotero.observability.Analytics

/**
 * Decides which account holds the cloud right and which account analytics events carry.
 * Both functions are pure.
 */
object RightsHolder {
    /**
     * The single account every Bradania analytics event carries: Zotero primary,
     * email fallback, nothing otherwise.
     */
    fun analyticsAccount(
        zoteroSignedIn: Boolean,
        emailAccount: Boolean,
    ): Analytics.Account =
        when {
            // Zotero is checked first, so a user with both accounts is reported as ZOTERO.
            zoteroSignedIn -> Analytics.Account.ZOTERO
            emailAccount -> Analytics.Account.BRADANIA
            else -> Analytics.Account.NONE
        }

    /** The payer id: the Zotero id wins, the email id is the fallback. */
    fun payer(zoteroAccountId: String?, emailAccountId: String?): String? = zoteroAccountId ?: emailAccountId
}
