package com.bradania.zotero.filesync

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.onboarding.FirstStepsChecklist
import com.bradania.zotero.ui.singletonIntStateOf
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.zotero.webdav.ServerKind
import com.bradania.zotero.webdav.ServerUrl
import com.bradania.zotero.webdav.WebDavClient
import com.bradania.zotero.webdav.WebDavCredentials
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap
import kotlin.jvm.Volatile
import kotlinx.coroutines.delay

/**
 * Per-account WebDAV settings and connections.
 */
object WebDavAccounts {

  /**
   * Where a user's WebDAV access stands: the stored settings and whether a password is stored.
   */
  class State(
    val settings: WebDavSettingsStore.Settings,
    /** Whether a password is stored. The password itself is never exposed here. */
    val hasPassword: Boolean,
  ) {

    /**
     * A server and a password. A passing *Test connection* is not required.
     */
    val isSetUp: Boolean
      get() = settings.hasServer && hasPassword

    /**
     * Prints only whether a password is stored, never its value.
     */
    override fun toString(): String = "State($settings, password=${if (hasPassword) "stored" else "none"})"
  }

  /** What is needed to talk to one server, kept between requests so a connection is reused. */
  private class Cached(
    val scheme: ServerUrl.Scheme,
    val url: String,
    val username: String,
    val password: String,
    val client: WebDavClient,
  ) {
    fun matches(server: ServerUrl, username: String, password: String): Boolean =
      scheme == server.scheme && url == server.url && this.username == username && this.password == password
  }

  /** Waits the given number of milliseconds; replaceable in tests. */
  @Volatile
  internal var sleeper: suspend (Long) -> Unit = { delay(it) }

  /**
   * How long to wait between WebDAV requests against a jianguoyun server, in milliseconds.
   */
  const val JIANGUOYUN_SPACING_MS: Long = 3_000L

  private val clients = ConcurrentHashMap<String, Cached>()

  /** Bumps when the WebDAV setup changes, so Compose readers of it repaint. */
  var setupRevision: Int by singletonIntStateOf(0)
    private set

  /**
   * The connection to [userId]'s server, or null when there is no *usable* WebDAV configuration for it:
   * a server, a username and a password are all needed.
   *
   * Unlike [forDownload] this does **not** require a passing *Test connection*, which is why [verify]
   * can use it.
   */
  fun forAccount(context: Context, userId: String): WebDavAccount? {
    val store = WebDavSettingsStore(context, userId)
    val settings = store.settings
    val server = settings.server ?: return null
    if (settings.username.isEmpty()) return null
    val password = AccountStore.webDavPassword(userId) ?: return null

    // A cached client is reused only when scheme, URL, username and password all still match;
    // otherwise a new one replaces the entry.
    val cached = clients[userId]?.takeIf { it.matches(server, settings.username, password) }
      ?: Cached(server.scheme, server.url, settings.username, password, WebDavClient(server, WebDavCredentials(settings.username, password), "Bradania-Android/0.1")).also {
        clients[userId] = it
      }

    // Each call builds a fresh WebDavAccount; only the client is shared across calls.
    return WebDavAccount(userId, settings, cached.client, store, File(context.cacheDir, WORK_DIR))
  }

  /**
   * The connection to use **for downloads**, or null.
   *
   * Requires a verified server **or** an explicit [FileSyncMode.WEBDAV] choice. [forAccount] is looser.
   */
  fun forDownload(context: Context, userId: String, groupId: String?): WebDavAccount? {
    // Group attachments are never served over WebDAV.
    if (!groupId.isNullOrEmpty()) return null

    val account = forAccount(context, userId) ?: return null
    // Either condition is enough: an unverified server is still used in WEBDAV mode, and a
    // verified one in any other mode.
    return if (account.settings.verified || account.mode == FileSyncMode.WEBDAV) account else null
  }

  /**
   * The connection to use **for uploads**.
   *
   * Only when the user picked [FileSyncMode.WEBDAV]: no verify is required, but an explicit choice is.
   */
  @Throws(WebDavNotConfigured::class)
  fun forUpload(context: Context, userId: String, groupId: String?): WebDavAccount? {
    if (!groupId.isNullOrEmpty()) return null
    val settings = WebDavSettingsStore(context, userId).settings
    // Mode is checked first: without an explicit WEBDAV choice this returns null even for a
    // complete setup; with it, a missing server, username or password throws.
    if (settings.mode != FileSyncMode.WEBDAV) return null
    // Server and password decide whether anything can be sent at all.
    return forAccount(context, userId) ?: throw WebDavNotConfigured()
  }

  /**
   * How long to wait between WebDAV requests against the configured server: [JIANGUOYUN_SPACING_MS]
   * for a jianguoyun server, zero otherwise.
   */
  fun spacingMs(context: Context, userId: String): Long {
    // Goes through forDownload, so a jianguoyun server that is neither verified nor in WEBDAV mode
    // gets 0 ms rather than 3,000 ms.
    val account = forDownload(context, userId, groupId = null)
    return if (account?.server?.kind == ServerKind.JIANGUOYUN) JIANGUOYUN_SPACING_MS else 0L
  }

  /** Drop the cached connection for [userId]. */
  fun forget(userId: String) {
    clients.remove(userId)
  }

  /**
   * Best-effort removal of an add's own uploaded files for [attachmentKey].
   *
   * Returns whether it worked. A failure is recorded and otherwise ignored; only cancellation is rethrown.
   */
  suspend fun removeUploaded(context: Context, userId: String, attachmentKey: String): Boolean {
    val account = forAccount(context, userId) ?: return false
    return try {
      account.remove(attachmentKey)
      DiagnosticLog.record("webdav", "removed an add's own files · ${account.server.kind.wire}")
      true
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      DiagnosticLog.record("webdav", "could not remove an add's own files (${e.javaClass.simpleName})")
      false
    }
  }

  // ---- configuration --------------------------------------------------------------------------

  /** The stored settings, and whether a password is stored. */
  fun state(context: Context, userId: String): State =
    State(WebDavSettingsStore(context, userId).settings, AccountStore.webDavPassword(userId) != null)

  private fun setupMayHaveChanged() {
    setupRevision += 1
  }

  /**
   * Save what the user typed.
   *
   * Returns the [ServerUrl.Parse], so the caller can say why a URL was refused; nothing is saved for an
   * invalid or cleartext URL.
   *
   * A null password keeps the one already stored.
   */
  fun save(
    context: Context,
    userId: String,
    mode: FileSyncMode,
    scheme: ServerUrl.Scheme,
    url: String,
    username: String,
    password: String?,
  ): ServerUrl.Parse {
    val store = WebDavSettingsStore(context, userId)
    val current = store.settings

    val parsed = ServerUrl.parse(scheme, url)
    // Returns before anything is written, so a refused URL also leaves the stored password
    // unchanged.
    if (parsed == ServerUrl.Parse.Invalid || parsed == ServerUrl.Parse.CleartextRefused) return parsed

    // An empty URL clears the server and its verification but keeps username, scheme and stored
    // password; the password argument is not saved on this path.
    if (parsed == ServerUrl.Parse.Empty) {
      store.settings = current.copy(mode = mode, url = "", verified = false, verifiedAt = null, serverKind = null)
      forget(userId)
      setupMayHaveChanged()
      return parsed
    }

    // Only Ok is expected here, since the other outcomes returned above; any other would throw
    // ClassCastException.
    val server = (parsed as ServerUrl.Parse.Ok).server
    val cleanUsername = username.trim()

    // Compared before the new password is stored; afterwards it would always match, and a changed
    // password would keep a stale verification and cached client.
    val passwordChanged = password != null && password != AccountStore.webDavPassword(userId)
    if (password != null) AccountStore.setWebDavPassword(userId, password)

    // Any change of where-to-connect or who-as forgets the last verification.
    val serverChanged = server.scheme != current.scheme ||
      server.url != current.url ||
      cleanUsername != current.username ||
      passwordChanged

    // Verification survives only when nothing about the connection changed; kind always follows
    // the newly parsed server.
    store.settings = current.copy(
      mode = mode,
      scheme = server.scheme,
      url = server.url,
      username = cleanUsername,
      verified = if (serverChanged) false else current.verified,
      verifiedAt = if (serverChanged) null else current.verifiedAt,
      serverKind = server.kind,
    )

    // A save that changes only the mode keeps the cached client.
    if (serverChanged) {
      forget(userId)
      Analytics.webDavConfigured(server.kind, server.scheme)
    }
    // Bumped on every accepted save, even one that changed nothing.
    setupMayHaveChanged()
    return parsed
  }

  /** Change the source mode alone. The server and its verification are untouched. */
  fun setMode(context: Context, userId: String, mode: FileSyncMode) {
    val store = WebDavSettingsStore(context, userId)
    store.settings = store.settings.copy(mode = mode)
  }

  /**
   * Probe the server and record the result.
   *
   * A failed probe marks the server **unverified** rather than throwing.
   *
   * Throws [WebDavNotConfigured] when there is no usable server to test.
   */
  suspend fun verify(context: Context, userId: String): ServerCheck.Result {
    val account = forAccount(context, userId) ?: throw WebDavNotConfigured()
    val result = ServerCheck(account.client).run()
    // A failed probe is recorded too, clearing verified while keeping the last verifiedAt.
    record(WebDavSettingsStore(context, userId), result)
    Analytics.webDavVerified(result.outcome, account.server.kind)
    if (result.outcome.verified) FirstStepsChecklist.notePdfsDone()
    return result
  }

  /**
   * Create the remote directory on the server and record the result exactly as [verify] does, so a
   * success marks the server verified.
   *
   * Throws [WebDavNotConfigured] when there is no usable server.
   */
  suspend fun createDirectory(context: Context, userId: String): ServerCheck.Result {
    val account = forAccount(context, userId) ?: throw WebDavNotConfigured()
    val result = ServerCheck(account.client).createDirectory()
    record(WebDavSettingsStore(context, userId), result)
    Analytics.webDavVerified(result.outcome, account.server.kind, true)
    if (result.outcome.verified) FirstStepsChecklist.notePdfsDone()
    return result
  }

  /** Forget the whole server for this account — including the password. The files on it are not touched. */
  fun clear(context: Context, userId: String) {
    // Removes settings, password and cached client, so the next forAccount returns null.
    WebDavSettingsStore(context, userId).clear()
    AccountStore.setWebDavPassword(userId, null)
    forget(userId)
    setupMayHaveChanged()
  }

  /** Persist a test's verdict. Only a passing one marks the server verified — anything else is not that. */
  internal fun record(store: WebDavSettingsStore, result: ServerCheck.Result, now: Long = System.currentTimeMillis()) {
    val verified = result.outcome.verified
    val current = store.settings
    store.settings = current.copy(
      verified = verified,
      // A failed test does not throw away the last time it genuinely worked.
      verifiedAt = if (verified) now else current.verifiedAt,
    )
  }

  private const val WORK_DIR = "webdav"
}
