package com.bradania.zotero.billing

/** The entitlements the app defines. */
enum class EntitlementId {
    /**
     * Reordering entries changes ordinal; renaming changes name and valueOf lookups.
     */
    PRO,
    TRIAL,
}
