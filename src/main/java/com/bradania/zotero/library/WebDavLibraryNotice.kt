package com.bradania.zotero.library

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.compose.runtime.snapshotFlow
import androidx.core.content.edit
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.zotero.ZoteroClient
import java.util.concurrent.atomic.AtomicReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Nudges library-wide WebDAV setup when the library says many attachments live in WebDAV
 * but this device hasn't set the account up.
 */
object WebDavLibraryNotice {

    data class Facts(val onWebDavOnly: Int = 0, val storedFiles: Int = 0)

    fun facts(
        documents: List<ZoteroClient.RemoteDocument>,
        myLibrary: Boolean,
    ): Facts {
        /**
         * Group libraries always give zero counts, so [applies] is false for them.
         */
        if (!myLibrary) return Facts()
        var onWebDavOnly = 0
        var storedFiles = 0
        for (doc in documents) {
            // Only documents that may be on WebDAV count toward storedFiles.
            if (!doc.mayBeOnWebDav) continue
            storedFiles++
            if (doc.looksLikeWebDav) onWebDavOnly++
        }
        return Facts(onWebDavOnly, storedFiles)
    }

    /** Enough evidence to suggest WebDAV, not enough to assert the install path. */
    fun applies(facts: Facts): Boolean {
        // Zero WebDAV-only files never applies, even when storedFiles is also 0 and the ratio
        // check alone would pass.
        if (facts.onWebDavOnly <= 0) return false
        // Applies at 3 or more WebDAV-only files, or when they are at least half of the stored
        // files. For example, 2 of 4 applies (4 >= 4), but 2 of 5 does not (4 < 5).
        return facts.onWebDavOnly >= 3 ||
            facts.onWebDavOnly * 2 >= facts.storedFiles
    }

    /** One predicate for whether the library notice is shown. */
    fun shows(
        facts: Facts,
        accountId: String?,
        webDavReady: Boolean,
        dismissed: Boolean,
    ): Boolean =
        accountId != null && !webDavReady && !dismissed && applies(facts)

    /**
     * The per-title WebDAV-only hint on one row. Deliberately NOT gated by [shows]:
     * rows keep their hint even after the library notice was dismissed.
     */
    fun rowSaysOnWebDav(
        doc: ZoteroClient.RemoteDocument,
        cached: Boolean,
        webDavReady: Boolean,
    ): Boolean = !cached && !webDavReady && doc.looksLikeWebDav

    /**
     * Memoises [facts] on the identity of the catalog and the group id, so repeated
     * calls with the same input don't recount the documents.
     */
    class FactsMemo<K : Any> {
        private val memo = AtomicReference<Triple<K, String?, Facts>?>(null)

        /** [catalog] is only the call site's cache key, compared by identity. */
        fun of(catalog: K, groupId: String?, documents: List<ZoteroClient.RemoteDocument>): Facts {
            // Reading and then setting is not atomic. Concurrent callers may both recount, and the
            // last result written is kept.
            val previous = memo.get()
            // The catalog is compared by identity and the groupId by equality. Documents are not
            // part of the key, so callers must pass a new catalog object whenever the list
            // changes.
            if (previous != null && previous.first === catalog && previous.second == groupId) {
                return previous.third
            }
            val computed = facts(documents, myLibrary = groupId == null)
            memo.set(Triple(catalog, groupId, computed))
            return computed
        }
    }

    // ── Dismissal — per account, survives restarts ────────────────────

    fun dismissedKey(accountId: String): String =
        "library.webdavNotice.dismissed.$accountId"

    const val PREFS = "library_notices"

    /** Dismissal storage, injected into [Here]. */
    interface Store {
        fun isDismissed(accountId: String): Boolean
        fun dismiss(accountId: String)
    }

    fun store(context: Context): Store =
        PrefsStore(
            context.getSharedPreferences(PREFS, Context.MODE_PRIVATE),
        )

    /** The production store, backed by SharedPreferences. */
    class PrefsStore(private val prefs: SharedPreferences) : Store {
        override fun isDismissed(accountId: String) = prefs.getBoolean(dismissedKey(accountId), false)
        override fun dismiss(accountId: String) {
            prefs.edit { putBoolean(dismissedKey(accountId), true) }
        }
    }

    /** Accounts already reported in this process. */
    private val announced = HashSet<String>()

    /** Reports the notice once per account per process. */
    fun noteShown(accountId: String) {
        // HashSet is not thread-safe, so the add is locked. The add returns true only for the
        // first report of an account.
        val first = synchronized(announced) { announced.add(accountId) }
        if (first) Analytics.webDavHinted(false, true)
    }

    fun tapped() {
        Analytics.webDavHinted(true, true)
    }

    @androidx.annotation.VisibleForTesting
    internal fun forgetShown() = synchronized(announced) { announced.clear() }

    /**
     * The notice state for one account: whether WebDAV is ready and whether the
     * notice was dismissed.
     */
    class Here(
        private val accountId: String,
        private val scope: CoroutineScope,
        private val store: Store,
        private val isSetUp: () -> Boolean,
        /** Anything that bumps when WebDAV might have changed under us. */
        private val revision: () -> Int,
    ) {
        /**
         * Stays false until the first setup check in [watch] finishes.
         */
        var ready by mutableStateOf(false)
            private set
        var dismissed by mutableStateOf(store.isDismissed(accountId))
            private set

        /** Production wiring. */
        constructor(
            context: Context,
            accountId: String,
            scope: CoroutineScope,
        ) : this(
            accountId = accountId,
            scope = scope,
            store = WebDavLibraryNotice.store(context),
            isSetUp = { WebDavAccounts.state(context, accountId).isSetUp },
            revision = { WebDavAccounts.setupRevision },
        )

        /** Re-reads the setup state on the IO dispatcher whenever the revision changes. */
        fun watch() {
            scope.launch {
                // snapshotFlow emits the current revision on start, so the setup state is also
                // read once when watching begins.
                snapshotFlow { revision() }.collect {
                    val now = withContext(Dispatchers.IO) { isSetUp() }
                    if (now != ready) ready = now
                }
            }
        }

        /** Persists the dismissal and updates the local flag. */
        fun dismiss() {
            store.dismiss(accountId)
            dismissed = true
        }
    }
}
