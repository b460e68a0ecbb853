/*
 * Keeps the set of linked Zotero accounts as a JSON array in one private preference file, next to
 * the active account id, and exposes both as observable state. Each account's API key and WebDAV
 * password are stored encrypted through SecureStore, under keys suffixed with the user id. init
 * must run first. Every change to the account list goes through persist, which writes the prefs
 * and then calls reload to rebuild the sorted list and check the active id. Sign-out removes the
 * credentials and can also delete every per-account file, preference and database whose name comes
 * from the helpers here.
 */
package com.bradania.zotero.zotero

import android.content.Context
import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.pdf.ocr.OcrStore
import com.bradania.zotero.similar.SimilarPassages
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.singletonStateOf
import java.io.File
import org.json.JSONArray
import org.json.JSONObject

/**
 * Linked Zotero accounts and their credentials. API keys are stored encrypted, and every
 * account-scoped namespace (files, catalog, preferences, databases) is keyed by user id.
 */
object AccountStore {

    private const val PREFS = "zotero_auth"
    private const val KEY_ACCOUNTS = "accounts"
    /**
     * The active id is stored apart from the account array, and reload drops it if no stored
     * account has that id.
     */
    private const val KEY_ACTIVE = "activeAccountId"

    const val ANONYMOUS = "anonymous"

    const val NOTES_KEYS = "notes_keys"

    /** Base names of the account-scoped preference files. */
    val PER_ACCOUNT_PREFS = listOf(
        "sync_catalog",
        "reading_state",
        "open_documents",
        "ink_sync_state",
        "pending_add",
        "reading_position_versions",
        NOTES_KEYS,
        "webdav",
        "linked_files",
        "sort_index_sweep",
        "refused_writes",
        "pdf_attachment_choice",
    )

    /**
     * This is null until init runs, and while it is null every read returns null and every write
     * does nothing.
     */
    private var prefs: SharedPreferences? = null

    /** Observable: the UI recomposes on any change to the account set. */
    var activeId: String? by singletonStateOf<String?>(null)
        private set
    var accounts: List<ZoteroAccount> by singletonStateOf(emptyList())
        private set

    fun init(context: Context) {
        // A second call returns here, so a later call with a different context has no effect.
        if (prefs != null) return
        // The stored keys are sealed with the app's key, so it is loaded before the first read.
        SecureStore.init(context)
        prefs = context.applicationContext.getSharedPreferences(PREFS, Context.MODE_PRIVATE)
        reload()
    }

    /** The namespace account-scoped data goes into while no account is active. */
    val activeIdOrAnonymous: String get() = activeId ?: ANONYMOUS

    /**
     * This is null when nothing is active or when the active id matches no loaded account.
     */
    val active: ZoteroAccount? get() = accounts.find { it.id == activeId }

    /** The namespaced name for an account-scoped preference file. */
    fun prefsName(base: String, userId: String): String = "$base.$userId"

    fun notesKeys(context: Context, userId: String): SharedPreferences =
        context.getSharedPreferences(prefsName(NOTES_KEYS, userId), Context.MODE_PRIVATE)

    fun indexDbName(userId: String): String = "library-index.$userId.db"

    fun passageDbName(userId: String): String = "passage-vectors.$userId.db"

    /** Everything derived from one account lives under this directory. */
    fun accountDir(context: Context, userId: String): File = File(context.filesDir, "accounts/$userId")

    /** The files stored for this account. */
    fun filesDir(context: Context, userId: String): File = File(accountDir(context, userId), "files")

    /** The synced library catalog for this account. */
    fun catalogDir(context: Context, userId: String): File = File(accountDir(context, userId), "catalog")

    /**
     * This returns null before init, when no key is stored, or when decryption gives an empty
     * string. The name falls back from the stored username, if not blank, to the account's display
     * name and then to the bare user id.
     */
    fun tokens(userId: String): ZoteroCredentials? {
        val prefs = prefs ?: return null
        val encrypted = prefs.getString("apiKey.$userId", null) ?: return null
        val apiKey = SecureStore.decrypt(encrypted).ifEmpty { return null }
        val name = prefs.getString("username.$userId", null)
            ?.takeIf { it.isNotBlank() } ?: (accounts.find { it.id == userId }?.displayName ?: userId)
        return ZoteroCredentials(apiKey, userId, name)
    }

    /**
     * Passing null removes both the key and the username. apply writes to disk asynchronously.
     */
    fun setTokens(userId: String, credentials: ZoteroCredentials?) {
        val edit = prefs?.edit() ?: return
        if (credentials == null) {
            edit.remove("apiKey.$userId").remove("username.$userId")
        } else {
            edit.putString("apiKey.$userId", SecureStore.encrypt(credentials.apiKey))
                .putString("username.$userId", credentials.username)
        }
        edit.apply()
    }

    fun webDavPassword(userId: String): String? =
        prefs?.getString(webDavPasswordKey(userId), null)
            ?.let { SecureStore.decrypt(it) }
            ?.takeIf { it.isNotEmpty() }

    fun setWebDavPassword(userId: String, password: String?) {
        val edit = prefs?.edit() ?: return
        // A null or empty password removes the entry rather than storing an encrypted empty value.
        if (password.isNullOrEmpty()) edit.remove(webDavPasswordKey(userId))
        else edit.putString(webDavPasswordKey(userId), SecureStore.encrypt(password))
        edit.apply()
    }

    private fun webDavPasswordKey(userId: String) = "webdav.password.$userId"

    /** Adds or updates the account and makes it the active one. */
    fun upsert(credentials: ZoteroCredentials) {
        val id = credentials.userId
        // The credentials are written before the list, so the account is switchable as soon as
        // reload publishes it.
        setTokens(id, credentials)
        val now = System.currentTimeMillis()
        val existing = accounts.find { it.id == id }
        val updated = if (existing != null) {
            // A blank username keeps the existing display name and only refreshes lastUsedAt.
            existing.copy(
                displayName = credentials.username.ifBlank { existing.displayName },
                lastUsedAt = now,
            )
        } else {
            // A new account gets the same time for addedAt and lastUsedAt, and "Zotero" if the
            // username is blank.
            ZoteroAccount(id, credentials.username.ifBlank { "Zotero" }, now, now)
        }
        val others = accounts.filter { it.id != id }
        // The newest lastUsedAt puts this account first after reload sorts the list, and it
        // becomes active.
        persist(others + updated, id)
        if (existing == null) {
            // accounts is read after persist, so the count includes the added account.
            Analytics.accountChanged(Analytics.AccountAction.ADDED, accounts.size)
        }
    }

    /**
     * This does nothing for an unknown user id, a blank name or an unchanged name. It also
     * rewrites the stored username, so tokens reports the new name.
     */
    fun updateProfile(userId: String, displayName: String) {
        val account = accounts.find { it.id == userId } ?: return
        if (displayName.isBlank() || displayName == account.displayName) return
        prefs?.edit()?.let {
            it.putString("username.$userId", displayName)
            it.apply()
        }
        persist(accounts.map { if (it.id == userId) it.copy(displayName = displayName) else it }, activeId)
    }

    /** Returns false if the account isn't known or has no stored tokens to switch to. */
    fun switchTo(userId: String): Boolean {
        if (accounts.none { it.id == userId }) return false
        tokens(userId) ?: return false
        val now = System.currentTimeMillis()
        val changed = userId != activeId
        // Bumping lastUsedAt moves the account to the front, even when it was already active.
        persist(accounts.map { if (it.id == userId) it.copy(lastUsedAt = now) else it }, userId)
        // Re-selecting the active account still returns true but records no analytics event.
        if (changed) Analytics.accountChanged(Analytics.AccountAction.SWITCHED, accounts.size)
        return true
    }

    /**
     * Signing out drops the account's credentials and, on request, everything derived from
     * them — files, catalog, preferences, index, keys. Returns the account to fall back to.
     */
    fun signOut(context: Context, userId: String, deleteData: Boolean): String? {
        Analytics.authSignedOut()
        DiagnosticLog.record("auth", "signed out · deleteData=$deleteData")
        setTokens(userId, null)
        setWebDavPassword(userId, null)
        WebDavAccounts.forget(userId)
        val remaining = accounts.filter { it.id != userId }
        // If the removed account was active, the remaining account with the greatest lastUsedAt
        // takes over. For example, with B at 200 and C at 100 the fallback is B, and it is null
        // when nothing remains. Otherwise the active account is unchanged.
        val fallback = if (activeId == userId) remaining.maxByOrNull { it.lastUsedAt }?.id else activeId
        persist(remaining, fallback)
        Analytics.accountChanged(Analytics.AccountAction.REMOVED, remaining.size)
        // Data is deleted only after the account has left the list and its credentials are gone.
        if (deleteData) deleteAccountData(context.applicationContext, userId)
        return fallback
    }

    /**
     * The catalog is read first, before the account directory is deleted. If that read fails, the
     * document list is empty and deletion carries on.
     */
    private fun deleteAccountData(app: Context, userId: String) {
        // Forget the per-document bookkeeping for the file ids in this account's catalog.
        runCatching { SyncCatalog(app, userId).entries().map { it.fileId } }
            .getOrDefault(emptyList())
            .let(AppPrefs::forgetDocuments)
        LinkedFiles.releaseGrants(app, userId)
        accountDir(app, userId).deleteRecursively()
        OcrStore.accountDirectory(app, userId).deleteRecursively()
        // Clear and commit each preference file before deleting it.
        PER_ACCOUNT_PREFS.forEach { base ->
            val name = prefsName(base, userId)
            // commit = true writes the cleared file synchronously before the delete call that
            // follows.
            app.getSharedPreferences(name, Context.MODE_PRIVATE).edit(commit = true) { clear() }
            app.deleteSharedPreferences(name)
            // Also remove the XML file directly.
            File(app.dataDir, "shared_prefs/$name.xml").delete()
        }
        // The index and passage databases use the same per-user names as indexDbName and
        // passageDbName, and SimilarPassages.forget runs before the passage database is deleted.
        app.deleteDatabase(indexDbName(userId))
        SimilarPassages.forget(userId)
        app.deleteDatabase(passageDbName(userId))
    }

    private fun persist(list: List<ZoteroAccount>, active: String?) {
        // The JSON array is built even before init, but nothing is saved in that case.
        val array = JSONArray(list.map {
            JSONObject()
                .put("id", it.id)
                .put("displayName", it.displayName)
                .put("addedAt", it.addedAt)
                .put("lastUsedAt", it.lastUsedAt)
        })
        val prefs = prefs ?: return
        // The edit block applies asynchronously. reload reads back through the same
        // SharedPreferences instance, so it sees the new values at once.
        prefs.edit {
            putString(KEY_ACCOUNTS, array.toString())
            if (active == null) remove(KEY_ACTIVE) else putString(KEY_ACTIVE, active)
        }
        reload()
    }

    internal fun reload() {
        val prefs = prefs ?: return
        // A missing or unparsable stored string gives an empty account list.
        val array = runCatching { JSONArray(prefs.getString(KEY_ACCOUNTS, "[]")) }
            .getOrDefault(JSONArray())
        accounts = (0 until array.length()).mapNotNull { i ->
            runCatching {
                val obj = array.getJSONObject(i)
                ZoteroAccount(
                    id = obj.getString("id"),
                    displayName = obj.optString("displayName").ifBlank { "Zotero" },
                    addedAt = obj.optLong("addedAt"),
                    lastUsedAt = obj.optLong("lastUsedAt"),
                )
            }.getOrNull()
        }.sortedByDescending { it.lastUsedAt }
        val storedActive = prefs.getString(KEY_ACTIVE, null)
        // A stored active id that matches no loaded account leaves activeId null.
        activeId = storedActive?.takeIf { id -> accounts.any { it.id == id } }
    }
}
