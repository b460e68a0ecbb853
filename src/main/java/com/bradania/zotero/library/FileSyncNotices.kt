package com.bradania.zotero.library

import com.bradania.zotero.R
import com.bradania.zotero.filesync.LinkedFileException
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.zotero.webdav.ServerKind
import com.bradania.zotero.webdav.ServerUrl
import com.bradania.zotero.webdav.WebDavError

/**
 * Turns a sync-subsystem outcome into a notice, in one place.
 */
object FileSyncNotices {

    /**
     * The notice shown after a paper fetch settled. Null when there is nothing to say:
     * [PaperFetch.Outcome.Ready], [PaperFetch.Outcome.Stopped] and
     * [PaperFetch.Outcome.NoPdf].
     */
    fun forOutcome(outcome: PaperFetch.Outcome, facts: FileSyncFacts): FileSyncNotice? =
        when (outcome) {
            // These outcomes give null, so the trailing inPlace() call is skipped for them.
            PaperFetch.Outcome.NoPdf, PaperFetch.Outcome.Stopped, is PaperFetch.Outcome.Ready -> null
            is PaperFetch.Outcome.Failed -> forError(outcome.error, facts)
            is PaperFetch.Outcome.WebDavFailed -> FileSyncNotice(
                sentence = webDav(outcome.error, facts.server),
                fix = fixFor(outcome.error),
            )
            is PaperFetch.Outcome.WebDavUnverified ->
                unverified(outcome.check, facts.server)
            // This outcome carries no file name, so linked() words it without one.
            PaperFetch.Outcome.LinkedNoBase ->
                linked(LinkedFileException.Kind.NO_BASE, null)
            is PaperFetch.Outcome.LinkedNotFound ->
                linked(LinkedFileException.Kind.NOT_FOUND, outcome.fileName)
            PaperFetch.Outcome.LinkedNoPermission ->
                linked(LinkedFileException.Kind.NO_PERMISSION, null)
            // The wording depends only on facts.notInStorage, not on anything the outcome carries.
            PaperFetch.Outcome.NotInStorage -> notInStorage(facts)
        }?.inPlace()

    /**
     * On a paper's own screen, "open settings" is offered as "set up WebDAV" instead.
     */
    private fun FileSyncNotice.inPlace(): FileSyncNotice =
        if (fix == FileSyncFix.OPEN_SETTINGS)
            /**
             * Only the main fix is swapped; alsoFix is left as it is. Notices from forError pass
             * through here too, so a not-configured failure offers SET_UP_WEBDAV on this screen.
             */
            copy(fix = FileSyncFix.SET_UP_WEBDAV)
        else this

    /**
     * The notice for an exception thrown at the import site — the linked-file and WebDAV
     * cases. Null for anything else, which the caller words itself.
     */
    fun forError(error: Throwable, facts: FileSyncFacts): FileSyncNotice? = when (error) {
        is WebDavError -> FileSyncNotice(webDav(error, facts.server), fixFor(error))
        is WebDavNotVerified -> unverified(error.check, facts.server)
        is WebDavNotConfigured ->
            FileSyncNotice(notConfigured(facts), FileSyncFix.OPEN_SETTINGS)
        is LinkedFileException -> linked(error.kind, error.fileName)
        else -> null
    }

    /**
     * Whether [error] is about the file's reachability at all — as opposed to a failure
     * for a reason of its own, which the caller words itself.
     */
    fun concerns(error: Throwable): Boolean =
        error is WebDavError || error is WebDavNotVerified ||
            error is WebDavNotConfigured || error is LinkedFileException

    /**
     * The notice worth showing when a save is blocked by WebDAV being chosen but not set up.
     * Null otherwise.
     */
    fun forAddBlocked(facts: FileSyncFacts): FileSyncNotice? =
        if (facts.webDavChosen && !facts.webDavSetUp)
            /**
             * Both checks are needed: if WebDAV was not chosen, or it is already set up, this
             * gives null.
             */
            FileSyncNotice(notConfigured(facts), FileSyncFix.OPEN_SETTINGS)
        else null

    /**
     * A WebDAV failure as a sentence, naming the server where it helps.
     */
    fun webDav(error: WebDavError, server: ServerUrl?): Sentence = when (error) {
        is WebDavError.Unreachable ->
            Sentence(R.string.webdav_error_unreachable, listOf(host(server)))
        is WebDavError.Tls ->
            // Plain HTTP gets its own sentence, apart from other TLS failures.
            if (error.kind == WebDavError.Tls.Kind.CLEARTEXT)
                Sentence(R.string.webdav_error_cleartext)
            else Sentence(R.string.webdav_error_tls)
        is WebDavError.Auth ->
            Sentence(authRes(server?.kind, error.appToken))
        is WebDavError.Forbidden ->
            Sentence(R.string.webdav_error_forbidden, listOf(folder(server)))
        is WebDavError.NotDav ->
            Sentence(R.string.webdav_error_not_dav, listOf(address(server)))
        is WebDavError.DirMissing ->
            Sentence(R.string.webdav_error_dir_missing, listOf(folder(server)))
        is WebDavError.ParentMissing -> Sentence(R.string.webdav_error_parent_missing)
        is WebDavError.InsufficientStorage -> Sentence(R.string.webdav_error_insufficient_storage)
        is WebDavError.TooLarge -> Sentence(R.string.webdav_error_too_large)
        is WebDavError.RateLimited -> Sentence(R.string.webdav_error_rate_limited)
        is WebDavError.InvalidZip, is WebDavError.FileNotInZip ->
            Sentence(R.string.webdav_error_invalid_zip)
        is WebDavError.HashMismatch -> Sentence(R.string.webdav_error_hash_mismatch)
        // Name the HTTP status.
        is WebDavError.NotFound -> Sentence(R.string.webdav_error_other, listOf("HTTP 404"))
        is WebDavError.BadResponse -> Sentence(R.string.webdav_error_other, listOf("HTTP ${error.code}"))
    }

    /**
     * The authentication-failure sentence: an app-token one first, then one per known
     * server kind, else the generic one.
     */
    fun authRes(kind: ServerKind?, appToken: Boolean = false): Int = when {
        // Order matters: an app-token failure wins over any server kind. A null kind falls through
        // to the generic sentence.
        appToken -> R.string.webdav_error_auth_opencloud
        kind == ServerKind.JIANGUOYUN -> R.string.webdav_error_auth_jianguoyun
        kind == ServerKind.NEXTCLOUD -> R.string.webdav_error_auth_nextcloud
        kind == ServerKind.INFINICLOUD -> R.string.webdav_error_auth_infinicloud
        else -> R.string.webdav_error_auth
    }

    /**
     * One fix only, chosen by where [PdfWhereabouts] places the error; null when none helps.
     */
    fun fixFor(error: WebDavError): FileSyncFix? =
        when (PdfWhereabouts.webDav(error)) {
            // Errors that PdfWhereabouts places in settings offer the settings, and passing errors
            // offer a retry. Every other kind offers nothing.
            PdfWhereabouts.Kind.WEBDAV_SETTINGS -> FileSyncFix.OPEN_SETTINGS
            PdfWhereabouts.Kind.WEBDAV_PASSING -> FileSyncFix.RETRY
            else -> null
        }

    /**
     * [ServerCheck.Result] already carries the classified error, so the check and the fetch
     * cannot disagree about what a refusal meant.
     *
     * Null for a verified check.
     */
    fun check(result: ServerCheck.Result, server: ServerUrl?): Sentence? = when {
        // A verified outcome gives null even when an error is attached.
        result.outcome.verified -> null
        // The stored error is worded before the outcome is looked at, so a failed check reads like
        // the same failure during a fetch.
        result.error != null -> webDav(result.error, server)
        // NONEXISTENT_EXISTS is the one outcome with its own sentence; any other outcome without
        // an error shows its wire string.
        result.outcome == ServerCheck.Outcome.NONEXISTENT_EXISTS ->
            Sentence(R.string.webdav_error_nonexistent_exists)
        else -> Sentence(R.string.webdav_error_other, listOf(result.outcome.wire))
    }

    /** The folder every message names. */
    fun folder(server: ServerUrl?): String =
        server?.let { "${address(it)}/zotero/" } ?: "WebDAV"

    /**
     * This is the scheme's wire form, then "://", then the url. folder() appends "/zotero/" to it,
     * so the url "host/dav" gives "<scheme>://host/dav/zotero/".
     */
    private fun address(server: ServerUrl?): String =
        server?.let { "${it.scheme.wire}://${it.url}" } ?: "WebDAV"

    /**
     * Keeps the url up to its first '/', so "host/dav" gives "host". A null server, or a url that
     * starts with '/', gives "WebDAV".
     */
    private fun host(server: ServerUrl?): String =
        server?.url?.substringBefore('/')?.takeIf { it.isNotEmpty() } ?: "WebDAV"

    /** [ServerCheck.Result.error] is nullable; the outcome must still say why. */
    private fun unverified(result: ServerCheck.Result, server: ServerUrl?): FileSyncNotice =
        FileSyncNotice(
            sentence = check(result, server)
                ?: Sentence(R.string.webdav_error_other, listOf(result.outcome.wire)),
            // Only a retry is kept; anything else points at the settings.
            fix = result.error?.let(::fixFor)
                ?.takeIf { it == FileSyncFix.RETRY }
                ?: FileSyncFix.OPEN_SETTINGS,
        )

    /**
     * The when is exhaustive over the enum, so a new NotInStorage value will not compile until it
     * has a branch here.
     */
    private fun notInStorage(facts: FileSyncFacts): FileSyncNotice = when (facts.notInStorage) {
        // These two cases share one sentence and offer no fix.
        FileSyncFacts.NotInStorage.NEVER_SYNCED,
        FileSyncFacts.NotInStorage.ZOTERO_STORAGE,
        -> FileSyncNotice(Sentence(R.string.library_file_not_in_zotero_storage))
        // WebDAV is in use but cannot be read.
        FileSyncFacts.NotInStorage.WEBDAV_UNUSABLE -> FileSyncNotice(
            notConfiguredHere(facts),
            FileSyncFix.SET_UP_WEBDAV,
        )
        // The file is missing on the server, so no fix can help.
        FileSyncFacts.NotInStorage.NOT_ON_SERVER ->
            FileSyncNotice(Sentence(R.string.webdav_error_not_on_server))
        // This is the only notice that sets webDavHint.
        FileSyncFacts.NotInStorage.WEBDAV_HINT ->
            FileSyncNotice(
                sentence = Sentence(R.string.webdav_not_in_storage_hint),
                fix = FileSyncFix.SET_UP_WEBDAV,
                webDavHint = true,
            )
    }

    /** A missing password alone gets its own sentence. */
    private fun notConfigured(facts: FileSyncFacts): Sentence = Sentence(
        if (facts.passwordOnlyMissing) R.string.webdav_error_password_missing
        else R.string.webdav_error_not_configured
    )

    /**
     * The "here" variant of [notConfigured].
     */
    private fun notConfiguredHere(facts: FileSyncFacts): Sentence = Sentence(
        if (facts.passwordOnlyMissing) R.string.webdav_error_password_missing_here
        else R.string.webdav_error_not_configured_here
    )

    /**
     * A null fileName is shown as "PDF".
     */
    private fun linked(kind: LinkedFileException.Kind, fileName: String?): FileSyncNotice =
        when (kind) {
            // Two offers: choose the base folder, or locate the file.
            LinkedFileException.Kind.NO_BASE -> FileSyncNotice(
                sentence = Sentence(R.string.linked_error_no_base),
                fix = FileSyncFix.CHOOSE_FOLDER,
                alsoFix = FileSyncFix.LOCATE,
            )
            // A missing file offers only LOCATE, because the base folder is already known.
            LinkedFileException.Kind.NOT_FOUND ->
                FileSyncNotice(
                    Sentence(R.string.linked_error_not_found, listOf(fileName ?: "PDF")),
                    FileSyncFix.LOCATE,
                )
            // Same offers as NO_BASE: pick a base folder that can be read, or point at the file
            // directly.
            LinkedFileException.Kind.NO_PERMISSION -> FileSyncNotice(
                sentence = Sentence(R.string.linked_error_permission),
                fix = FileSyncFix.CHOOSE_FOLDER,
                alsoFix = FileSyncFix.LOCATE,
            )
            // UNSAFE reuses the not-found sentence and fix, so the user sees it as a file that was
            // not found.
            LinkedFileException.Kind.UNSAFE ->
                FileSyncNotice(
                    Sentence(R.string.linked_error_not_found, listOf(fileName ?: "PDF")),
                    FileSyncFix.LOCATE,
                )
            // An unreadable file offers a retry, not a new location.
            LinkedFileException.Kind.UNREADABLE ->
                FileSyncNotice(
                    Sentence(R.string.linked_error_unreadable, listOf(fileName ?: "PDF")),
                    FileSyncFix.RETRY,
                )
        }
}
