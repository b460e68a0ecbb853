package com.bradania.zotero.cite

import android.content.Context
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.cite.styles.CitationFormatSource
import com.bradania.zotero.cite.styles.ZoteroCitationRemote
import com.bradania.zotero.cite.styles.ZoteroCitationSource
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File

/** The source of citation data for the running app. */
object CitationSources {

    /**
     * Builds the source for the active account at the requested fetch timeout. The Zotero remote is
     * only used when the app is unlocked and an account is active; if building it fails, the source
     * works without it.
     */
    fun current(context: Context, timeoutMillis: Long): CitationFormatSource {
        val account = AccountStore.activeId
        // There is no account directory without an active account.
        val dir: File? = account?.let { AccountStore.accountDir(context.applicationContext, it) }
        // The Zotero API, when there is an entitlement and an account to put on the request.
        val zotero = if (BillingStore.entitlements.isUnlocked && account != null) {
            // A failure while building the client is swallowed, so citations still work from the
            // other sources.
            runCatching { ZoteroCitationRemote(ZoteroClient(context.applicationContext, account)) }.getOrNull()
        } else {
            null
        }
        // Source messages go to the diagnostic log under the "citation" tag.
        val diag: (String) -> Unit = { DiagnosticLog.record("citation", it) }
        return ZoteroCitationSource(zotero, dir, timeoutMillis, diag)
    }
}
