package com.bradania.zotero.billing

import androidx.compose.runtime.snapshotFlow
import com.bradania.zotero.zotero.AccountStore
import kotlinx.coroutines.flow.distinctUntilChanged
import kotlinx.coroutines.flow.drop

/** Re-sync whenever the signed-in account set or the active account changes;
 *  the initial value is skipped. */
suspend fun BillingStore.watchAccounts() {
    // The list and activeId compare by value, so one flow catches adding, removing or switching
    // accounts and skips repeats.
    snapshotFlow { AccountStore.accounts.map { it.id } to AccountStore.activeId }
        .distinctUntilChanged()
        .drop(1)
        .collect { syncWithServer(true) }
}
