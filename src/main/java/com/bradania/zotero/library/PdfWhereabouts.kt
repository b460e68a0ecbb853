package com.bradania.zotero.library

import com.bradania.zotero.filesync.LinkedFileException
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.observability.Analytics.OpenFailureCause
import com.bradania.zotero.observability.Analytics.OpenGuideChoice
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroNotFoundException

/**
 * Why an item's PDF isn't open and the ways to get it.
 *
 * Two things, kept apart. The **kind** is the fact - what went wrong, and its
 * one [OpenFailureCause]. The **guide** is what follows from it: which routes
 * help, and where the full instructions live. The choices are derived from the
 * kind here and nowhere else.
 */
object PdfWhereabouts {

    /** Key of the guide's heading. */
    val TITLE_KEY: String = Words.TITLE.key

    /** What's wrong. [cause] is the fact's single bucket. */
    enum class Kind(val cause: OpenFailureCause) {
        NO_PDF(OpenFailureCause.NO_ATTACHMENT),

        /**
         * Used when the storage fact is absent or does not say the server lacks the file.
         */
        NOT_IN_STORAGE(OpenFailureCause.STORAGE),
        /** The storage fact says the server doesn't have the file. */
        NOT_ON_SERVER(OpenFailureCause.STORAGE),

        WEBDAV_SETTINGS(OpenFailureCause.WEBDAV),
        WEBDAV_PASSING(OpenFailureCause.WEBDAV),
        WEBDAV_OTHER(OpenFailureCause.WEBDAV),

        LINKED_NO_BASE(OpenFailureCause.LINKED),
        LINKED_NOT_FOUND(OpenFailureCause.LINKED),
        LINKED_NO_PERMISSION(OpenFailureCause.LINKED),
        LINKED_UNREADABLE(OpenFailureCause.LINKED),

        LOCAL(OpenFailureCause.LOCAL),
        OTHER(OpenFailureCause.OTHER),
    }

    /** What helps, in the order to try. WebDAV is offered only when [webDavLikely]. */
    fun ways(kind: Kind, webDavLikely: Boolean): List<OpenGuideChoice> = when (kind) {
        // With no attachment there is nothing to download, so opening a local file comes before
        // attaching one on the desktop.
        Kind.NO_PDF -> listOf(
            OpenGuideChoice.OPEN_LOCAL,
            OpenGuideChoice.DESKTOP,
        )
        // WebDAV comes first only when the storage fact hints at it. Desktop and open-local follow
        // in either case.
        Kind.NOT_IN_STORAGE -> buildList {
            if (webDavLikely) add(OpenGuideChoice.WEBDAV)
            add(OpenGuideChoice.DESKTOP)
            add(OpenGuideChoice.OPEN_LOCAL)
        }
        Kind.NOT_ON_SERVER -> listOf(
            // Downloading cannot help while the server lacks the file.
            OpenGuideChoice.DESKTOP,
            OpenGuideChoice.OPEN_LOCAL,
        )
        // A setup fault has a single way, settings, and no retry.
        Kind.WEBDAV_SETTINGS -> listOf(OpenGuideChoice.SETTINGS)
        // A passing trouble has a single way, a retry.
        Kind.WEBDAV_PASSING -> listOf(OpenGuideChoice.RETRY)
        Kind.LINKED_NO_BASE, Kind.LINKED_NO_PERMISSION ->
            listOf(OpenGuideChoice.CHOOSE_FOLDER, OpenGuideChoice.LOCATE)
        Kind.LINKED_NOT_FOUND -> listOf(OpenGuideChoice.LOCATE)
        // An unreadable linked file gets a retry, not Locate, because the path was found.
        Kind.LINKED_UNREADABLE -> listOf(OpenGuideChoice.RETRY)
        // An empty list makes guide() return null, so these kinds still have a cause but get no
        // guide.
        Kind.WEBDAV_OTHER, Kind.LOCAL, Kind.OTHER -> emptyList()
    }

    /** The what and the ways, together - what a caller renders from. */
    data class Guide(val cause: OpenFailureCause, val choices: List<OpenGuideChoice>) {
        /**
         * guide() always appends LATER last, so this is the list without it. Example:
         * NOT_IN_STORAGE with WebDAV likely gives choices WEBDAV, DESKTOP, OPEN_LOCAL, LATER, and
         * ways gives the first three.
         */
        val ways: List<OpenGuideChoice> get() = choices.filterNot { it == OpenGuideChoice.LATER }
    }

    /** The kind's ways plus Later; null when the kind has no ways. */
    fun guide(kind: Kind, webDavLikely: Boolean = false): Guide? =
        ways(kind, webDavLikely)
            .takeIf { it.isNotEmpty() }
            ?.let { Guide(kind.cause, it + OpenGuideChoice.LATER) }

    /**
     * What went wrong with the outcome - the one classification. [notInStorage]
     * tells a file missing from the server apart from one merely not stored.
     *
     * Null where there is no failure to report or to fix.
     */
    fun kind(outcome: PaperFetch.Outcome, notInStorage: FileSyncFacts.NotInStorage? = null): Kind? = when (outcome) {
        PaperFetch.Outcome.NoPdf -> Kind.NO_PDF
        // A null fact, or any fact other than NOT_ON_SERVER, counts as merely not stored. An
        // exception mapped by kind(Throwable) never carries the fact, so it never becomes
        // NOT_ON_SERVER.
        PaperFetch.Outcome.NotInStorage -> when (notInStorage) {
            FileSyncFacts.NotInStorage.NOT_ON_SERVER -> Kind.NOT_ON_SERVER
            else -> Kind.NOT_IN_STORAGE
        }
        PaperFetch.Outcome.LinkedNoBase -> Kind.LINKED_NO_BASE
        is PaperFetch.Outcome.LinkedNotFound -> Kind.LINKED_NOT_FOUND
        PaperFetch.Outcome.LinkedNoPermission -> Kind.LINKED_NO_PERMISSION
        is PaperFetch.Outcome.WebDavFailed -> webDav(outcome.error)
        is PaperFetch.Outcome.WebDavUnverified -> unverified(outcome.check)
        is PaperFetch.Outcome.Failed -> kind(outcome.error)
        // Stopped and Ready are not failures, so they get no kind, no guide and no cause.
        PaperFetch.Outcome.Stopped, is PaperFetch.Outcome.Ready -> null
    }

    /** The failure behind an exception; OTHER for anything unrecognized. */
    fun kind(error: Throwable): Kind = when (error) {
        is ZoteroNotFoundException -> Kind.NOT_IN_STORAGE
        is LinkedFileException -> when (error.kind) {
            LinkedFileException.Kind.NO_BASE -> Kind.LINKED_NO_BASE
            // An UNSAFE path is handled like a missing file, so the user is offered Locate.
            LinkedFileException.Kind.NOT_FOUND, LinkedFileException.Kind.UNSAFE ->
                Kind.LINKED_NOT_FOUND
            LinkedFileException.Kind.NO_PERMISSION -> Kind.LINKED_NO_PERMISSION
            LinkedFileException.Kind.UNREADABLE -> Kind.LINKED_UNREADABLE
        }
        is WebDavError -> webDav(error)
        is WebDavNotVerified -> unverified(error.check)
        // There is no server at all - a setup question.
        is WebDavNotConfigured -> Kind.WEBDAV_SETTINGS
        else -> Kind.OTHER
    }

    /**
     * Setup faults go to settings, passing troubles and server errors of 500 and
     * up are worth a retry, the rest are other.
     */
    fun webDav(error: WebDavError): Kind = when (error) {
        is WebDavError.Auth, is WebDavError.Forbidden, is WebDavError.NotDav,
        is WebDavError.DirMissing, is WebDavError.ParentMissing, is WebDavError.Tls,
        -> Kind.WEBDAV_SETTINGS
        is WebDavError.Unreachable, is WebDavError.RateLimited, is WebDavError.HashMismatch ->
            Kind.WEBDAV_PASSING
        is WebDavError.BadResponse ->
            if (error.code >= 500) Kind.WEBDAV_PASSING else Kind.WEBDAV_OTHER
        is WebDavError.NotFound, is WebDavError.InsufficientStorage, is WebDavError.TooLarge,
        is WebDavError.InvalidZip, is WebDavError.FileNotInZip,
        -> Kind.WEBDAV_OTHER
    }

    /**
     * A check that could not complete: passing when what held it back is passing,
     * settings otherwise.
     */
    private fun unverified(check: ServerCheck.Result): Kind = when {
        // What held the check back is judged like any other failure of the route.
        check.error?.let(::webDav) == Kind.WEBDAV_PASSING -> Kind.WEBDAV_PASSING
        else -> Kind.WEBDAV_SETTINGS
    }

    /** Whether the storage fact points at WebDAV as a route worth offering. */
    fun webDavLikely(notInStorage: FileSyncFacts.NotInStorage?): Boolean =
        notInStorage == FileSyncFacts.NotInStorage.WEBDAV_HINT ||
            notInStorage == FileSyncFacts.NotInStorage.WEBDAV_UNUSABLE

    /** The guide an outcome carries - [kind] with its ways. */
    fun guide(outcome: PaperFetch.Outcome, notInStorage: FileSyncFacts.NotInStorage? = null): Guide? {
        // The storage fact is dropped unless the outcome is NotInStorage, so a stray fact can
        // neither turn another outcome into NOT_ON_SERVER nor make WebDAV look likely for it.
        val kind = kind(outcome, storageFacts(outcome, notInStorage))
        // webDavLikely only changes the ways of NOT_IN_STORAGE, so for every other kind this
        // second argument makes no difference.
        return kind?.let { guide(it, webDavLikely(storageFacts(outcome, notInStorage))) }
    }

    /** The cause alone. */
    fun cause(outcome: PaperFetch.Outcome, notInStorage: FileSyncFacts.NotInStorage? = null): OpenFailureCause? =
        kind(outcome, storageFacts(outcome, notInStorage))?.cause

    /** [notInStorage] is meaningful only for [PaperFetch.Outcome.NotInStorage]. */
    private fun storageFacts(
        outcome: PaperFetch.Outcome,
        notInStorage: FileSyncFacts.NotInStorage?,
    ): FileSyncFacts.NotInStorage? = notInStorage.takeIf { outcome == PaperFetch.Outcome.NotInStorage }

    /** A choice's title and detail words, and the user guide page it leads to, if any. */
    data class Row(
        val title: Words?,
        val detail: Words? = null,
        val guide: Page? = null,
    ) {
        /**
         * These keys are null when a row has no words, which is the case for the choices matched
         * below.
         */
        val titleKey: String? get() = title?.key
        val detailKey: String? get() = detail?.key
    }

    /** The row that says what [choice] does, where the wording knows the cause. */
    fun row(
        choice: OpenGuideChoice,
        cause: OpenFailureCause,
    ): Row = when (choice) {
        OpenGuideChoice.WEBDAV -> Row(
            title = Words.WEBDAV,
            detail = Words.WEBDAV_DETAIL,
        )
        // The same choice reads as attaching a PDF when there is none, and as downloading it
        // otherwise. Each wording leads to its own guide page.
        OpenGuideChoice.DESKTOP -> when (cause) {
            OpenFailureCause.NO_ATTACHMENT -> Row(
                title = Words.ATTACH_DESKTOP,
                detail = Words.ATTACH_DESKTOP_DETAIL,
                guide = Page("add-pdf", null),
            )
            else -> Row(
                title = Words.DESKTOP,
                detail = Words.DESKTOP_DETAIL,
                guide = Page("downloads", "zotero-files"),
            )
        }
        OpenGuideChoice.OPEN_LOCAL -> Row(
            title = Words.OPEN_LOCAL,
            detail = Words.OPEN_LOCAL_DETAIL,
        )
        // Later has only a title: no detail and no guide page.
        OpenGuideChoice.LATER -> Row(title = Words.LATER)
        // These carry no words of their own here.
        OpenGuideChoice.CHOOSE_FOLDER, OpenGuideChoice.LOCATE,
        OpenGuideChoice.RETRY, OpenGuideChoice.SETTINGS,
        -> Row(title = null)
    }

    /** The string keys of the guide's heading and of each choice's title and detail. */
    enum class Words(val key: String) {
        /**
         * This is also TITLE_KEY.
         */
        TITLE("library.where.title"),
        WEBDAV("library.where.webdav"),
        WEBDAV_DETAIL("library.where.webdav_detail"),
        DESKTOP("library.where.desktop"),
        DESKTOP_DETAIL("library.where.desktop_detail"),
        OPEN_LOCAL("library.where.open_local"),
        OPEN_LOCAL_DETAIL("library.where.open_local_detail"),
        ATTACH_DESKTOP("library.where.attach_desktop"),
        ATTACH_DESKTOP_DETAIL("library.where.attach_desktop_detail"),
        LATER("library.where.later"),
    }

    /** The user guide one route leads to, by its slugs - rendered where the link is. */
    data class Page(val slug: String, val anchor: String?)

    /** The guide page this cause reaches, if it has one. */
    fun more(cause: OpenFailureCause): Page? = when (cause) {
        /**
         * Only the WebDAV and linked causes have a page of further instructions. For every other
         * cause this returns null.
         */
        OpenFailureCause.WEBDAV -> Page("webdav", "problems")
        OpenFailureCause.LINKED -> Page("linked-files", "base-folder")
        OpenFailureCause.LOCAL, OpenFailureCause.NO_ATTACHMENT, OpenFailureCause.STORAGE,
        OpenFailureCause.OTHER,
        -> null
    }

    /**
     * The choice a guide's wire name stands for - what the user chose, never a
     * success. Null for unknown names.
     */
    fun choiceOfFix(wire: String, cause: OpenFailureCause): OpenGuideChoice? = when (wire) {
        "locate" -> OpenGuideChoice.LOCATE
        "choose_folder" -> OpenGuideChoice.CHOOSE_FOLDER
        "open_settings" -> OpenGuideChoice.SETTINGS
        "set_up_webdav" -> webDavFormChoice(cause)
        "retry" -> OpenGuideChoice.RETRY
        else -> null
    }

    /**
     * The choice a "Set up WebDAV" button stands for: the WebDAV form for a
     * storage failure, settings otherwise.
     */
    fun webDavFormChoice(cause: OpenFailureCause): OpenGuideChoice =
        if (cause == OpenFailureCause.STORAGE) OpenGuideChoice.WEBDAV else OpenGuideChoice.SETTINGS
}
