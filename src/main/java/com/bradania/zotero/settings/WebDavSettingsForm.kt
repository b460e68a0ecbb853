package com.bradania.zotero.settings

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.R
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.library.FileSyncNotices
import com.bradania.zotero.library.Sentence
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.zotero.webdav.ServerUrl
import com.bradania.zotero.webdav.ServerUrl.Parse
import com.bradania.zotero.webdav.WebDavError

/**
 * The WebDAV card's editing, verifying and confirm-only-when-verified rules,
 * kept out of the composable.
 */
class WebDavSettingsForm(
    private val backend: Backend,
) {
    /**
     * A snapshot of the backend's stored state. The input fields below are seeded from it, and
     * only reload() copies it into them again.
     */
    var state by mutableStateOf(backend.state())
        private set

    var mode by mutableStateOf(state.settings.mode)
        private set

    private var schemeInput by mutableStateOf(state.settings.scheme)

    private var urlInput by mutableStateOf(state.settings.url)

    private var usernameInput by mutableStateOf(state.settings.username)

    /**
     * The password is never prefilled. An empty field means "keep the stored one", because save()
     * passes null for it.
     */
    private var passwordInput by mutableStateOf("")

    // Editing any field drops the answer of the last check.
    var scheme: ServerUrl.Scheme
        get() = schemeInput
        set(value) {
            schemeInput = value
            check = null
        }

    var url: String
        get() = urlInput
        set(value) {
            urlInput = value
            check = null
        }

    var username: String
        get() = usernameInput
        set(value) {
            usernameInput = value
            check = null
        }

    var password: String
        get() = passwordInput
        set(value) {
            passwordInput = value
            check = null
        }

    /** Whether a check is running. */
    var verifying by mutableStateOf(false)
        private set

    /** The answer to the last question asked: verify or create. */
    var check by mutableStateOf<Check?>(null)
        private set

    val parse: Parse
        get() = ServerUrl.parse(scheme, url)

    /** The message for an address that cannot be used, or `null` when it can. */
    val refusal: Int?
        get() = when (parse) {
            Parse.CleartextRefused -> R.string.webdav_error_cleartext
            Parse.Invalid -> R.string.webdav_url_invalid
            else -> null
        }

    /** Whether saving this would put the password on the wire as cleartext. */
    val warnsCleartext: Boolean
        get() {
            // Refused or invalid addresses do not warn here, because refusal already reports them.
            val server = (parse as? Parse.Ok)?.server ?: return false
            return server.isCleartext
        }

    val showsServer: Boolean
        get() = mode == FileSyncMode.WEBDAV || state.settings.hasServer

    /** Whether the fields differ from what is saved. */
    val edited: Boolean
        get() {
            val saved = state.settings
            // The parsed form is compared, so input that parses to the saved scheme and address
            // counts as unchanged.
            val parse = parse
            val sameServer = when (parse) {
                is Parse.Ok -> parse.server.scheme == saved.scheme && parse.server.url == saved.url

                // An empty address matches only an empty saved one.
                Parse.Empty -> saved.url.isEmpty()
                else -> false
            }
            // A typed password always counts as an edit. The username is compared trimmed, because
            // save() stores it trimmed.
            return password.isNotEmpty() || username.trim() != saved.username || !sameServer
        }

    /** Whether a saved server has no stored password and none has been typed. */
    val passwordMissing: Boolean
        get() = state.settings.hasServer && !state.hasPassword && password.isEmpty()

    /** Whether there is anything to check. */
    val canVerify: Boolean
        get() = !verifying &&
                url.isNotBlank() &&
                username.isNotBlank() &&
                (password.isNotEmpty() || state.hasPassword) &&
                refusal == null

    /**
     * When the saved server was verified, or `null` when it was not or the
     * fields have been edited since.
     */
    val verifiedAt: Long?
        get() = state.settings.verifiedAt?.takeIf { state.settings.verified && !edited }

    fun refresh() {
        // Leaves the input fields alone, so unsaved edits survive.
        state = backend.state()
        mode = state.settings.mode
    }

    fun chooseMode(next: FileSyncMode) {
        mode = next
        backend.setMode(next)
        // Re-read so the state reflects the mode just stored.
        state = backend.state()
    }

    /**
     * Saves what is on screen, trimmed, and reloads when it was accepted.
     *
     * @return the parse of the saved address.
     */
    fun save(): Parse = backend.save(mode, scheme, url.trim(), username.trim(), password.ifEmpty { null })
        .also { if (it is Parse.Ok || it == Parse.Empty) reload() }

    fun saveIfChanged() {
        if (edited) save()
    }

    /** Saves, then asks the server whether it answers there. */
    suspend fun verify() {
        // Ignores a second request while a check is running.
        if (verifying) return
        // The check runs against stored settings, so what is on screen is saved first. Only an Ok
        // parse reaches the server.
        val parse = save()
        when (parse) {
            is Parse.Ok -> runCheck { backend.verify() }

            Parse.CleartextRefused -> {
                check = Check.Failed(Sentence(R.string.webdav_error_cleartext))
            }

            Parse.Invalid -> {
                check = Check.Failed(Sentence(R.string.webdav_url_invalid))
            }

            Parse.Empty -> {
                check = Check.Failed(notConfigured())
            }
        }
    }

    suspend fun createFolder() {
        if (verifying) return
        // Clears a showing create prompt while the create request runs.
        check = null
        runCheck { backend.createDirectory() }
    }

    fun declineCreate() {
        // Does nothing unless a create prompt is showing.
        val asked = check as? Check.AskCreate ?: return
        check = Check.Failed(
            Sentence(R.string.webdav_error_dir_missing, listOf(asked.folder)),
        )
    }

    /**
     * Switches to WebDAV when the saved server is verified and no check answer
     * is showing; returns whether it was.
     */
    fun useIfVerified(): Boolean {
        // A showing answer, whether a failure or a create prompt, blocks the switch so it is not
        // hidden behind the mode change.
        if (verifying || check != null || verifiedAt == null) return false
        if (mode != FileSyncMode.WEBDAV) chooseMode(FileSyncMode.WEBDAV)
        return true
    }

    fun remove() {
        backend.clear()
        check = null
        reload()
    }

    private suspend fun runCheck(call: suspend () -> ServerCheck.Result) {
        verifying = true
        try {
            check = try {
                val result = call()
                // Read after the call, so notices name the server as stored now.
                val server = backend.state().settings.server
                val error = result.error
                if (error is WebDavError.DirMissing && error.canCreate) {
                    // The folder is missing but can be created: ask instead of failing.
                    Check.AskCreate(FileSyncNotices.folder(server))
                } else {
                    // When FileSyncNotices.check returns null, no answer is shown.
                    FileSyncNotices.check(result, server)?.let(Check::Failed)
                }
            } catch (_: WebDavNotConfigured) {
                Check.Failed(notConfigured())
            }
        } finally {
            // Runs even when the call throws. Exceptions other than WebDavNotConfigured propagate
            // and skip the reload below.
            verifying = false
        }
        // Reads back what the check stored.
        reload()
    }

    private fun notConfigured(): Sentence = Sentence(
        if (state.settings.hasServer && !state.hasPassword) R.string.webdav_error_password_missing
        else R.string.webdav_error_not_configured,
    )

    /**
     * Discards anything typed and replaces it with the stored values. The password field is
     * emptied, so edited becomes false unless the address parses differently.
     */
    private fun reload() {
        state = backend.state()
        val settings = state.settings
        mode = settings.mode
        schemeInput = settings.scheme
        urlInput = settings.url
        usernameInput = settings.username
        passwordInput = ""
    }

    /** The outcome of the last verify or create. */
    sealed class Check {
        data class Failed(val sentence: Sentence) : Check()

        data class AskCreate(val folder: String) : Check()
    }

    /** Storage and server access behind the form. */
    interface Backend {
        fun state(): WebDavAccounts.State

        fun save(
            mode: FileSyncMode,
            scheme: ServerUrl.Scheme,
            url: String,
            username: String,
            password: String?,
        ): Parse

        fun setMode(mode: FileSyncMode)

        suspend fun verify(): ServerCheck.Result

        suspend fun createDirectory(): ServerCheck.Result

        fun clear()
    }

    class Accounts(
        private val context: Context,
        private val userId: String,
    ) : Backend {
        override fun state() = WebDavAccounts.state(context, userId)

        override fun save(
            mode: FileSyncMode,
            scheme: ServerUrl.Scheme,
            url: String,
            username: String,
            password: String?,
        ) = WebDavAccounts.save(context, userId, mode, scheme, url, username, password)

        override fun setMode(mode: FileSyncMode) = WebDavAccounts.setMode(context, userId, mode)

        override suspend fun verify() = WebDavAccounts.verify(context, userId)

        override suspend fun createDirectory() = WebDavAccounts.createDirectory(context, userId)

        override fun clear() = WebDavAccounts.clear(context, userId)
    }
}
