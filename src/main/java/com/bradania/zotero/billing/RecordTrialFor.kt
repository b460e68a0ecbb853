package com.bradania.zotero.billing

/** Records a trial start for [key] with the server. */
suspend fun BillingStore.recordTrialFor(key: String) {
    // Only the server call; no local trial state is changed here.
    serverSync.recordTrial(key)
}
