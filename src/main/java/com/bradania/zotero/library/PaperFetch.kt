package com.bradania.zotero.library

import android.content.Context
import android.util.Log
import com.bradania.zotero.billing.FirstPaperAllowance
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.filesync.LinkedFileException
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroNotFoundException
import java.util.concurrent.CancellationException

/** Shared readiness policy for fetching the active paper's PDF. */
object PaperFetch {
    enum class Gate {
        NO_PDF,
        NOT_IN_STORAGE,
        LINKED_NO_BASE,
        CACHED,
        FIRST_PAPER,
        ENTITLED,
        STOPPED,
    }

    sealed class Outcome {
        data object NoPdf : Outcome()
        data object NotInStorage : Outcome()

        /** Linked PDF, and there is nowhere to look for it. */
        data object LinkedNoBase : Outcome()
        data object LinkedNoPermission : Outcome()
        data class LinkedNotFound(val fileName: String?) : Outcome()

        /** WebDAV attachment download failed. */
        data class WebDavFailed(val error: WebDavError) : Outcome()
        /** Any other download or storage failure. */
        data class Failed(val error: Exception) : Outcome()
        /** Neither the first-paper allowance nor an entitlement opened the gate. */
        data object Stopped : Outcome()
        /** WebDAV storage is not verified; carries the server check result. */
        data class WebDavUnverified(val check: ServerCheck.Result) : Outcome()
        data class Ready(val fetched: PdfDownloads.Fetched) : Outcome()
    }

    /**
     * Pure fetch-policy decision. The callbacks are only invoked once every earlier branch
     * has been ruled out.
     */
    fun gate(
        hasPdf: Boolean,
        cached: Boolean,
        missingFromStorage: Boolean,
        allowsFirstPaper: () -> Boolean,
        require: () -> Boolean,
        linkedWithoutBase: Boolean = false,
    ): Gate =
        when {
            !hasPdf -> Gate.NO_PDF
            // A cached file wins over the storage and linked-file checks below and never needs an
            // entitlement.
            cached -> Gate.CACHED
            missingFromStorage -> Gate.NOT_IN_STORAGE
            linkedWithoutBase -> Gate.LINKED_NO_BASE
            // The free first paper is tried before require(), so a paper it covers never reaches
            // the paywall. Both are lambdas so neither runs when an earlier branch already
            // decided.
            allowsFirstPaper() -> Gate.FIRST_PAPER
            require() -> Gate.ENTITLED
            else -> Gate.STOPPED
        }

    /**
     * Load the active paper's PDF. Entitlement is checked only after the cache, storage and
     * linked-file checks have ruled out every path that never downloads anything.
     */
    suspend fun fetch(
        client: ZoteroClient,
        context: Context,
        doc: ZoteroClient.RemoteDocument,
        groupId: String? = doc.groupId,
        onDownload: () -> Unit = {},
    ): Outcome {
        val fileId = doc.fileId
        val gate =
            gate(
                hasPdf = fileId != null,
                cached = fileId != null && client.cachedFilePath(fileId).exists(),
                missingFromStorage = doc.isPdfMissingFromStorage,
                allowsFirstPaper = { FirstPaperAllowance.allows(context, doc.id) },
                require = { Paywall.require(Paywall.fetchGate()) },
                linkedWithoutBase =
                    doc.isLinkedPdf && !LinkedFiles.hasSomewhereToLook(context, client.userId, fileId),
            )
        when (gate) {
            Gate.NO_PDF -> return Outcome.NoPdf
            Gate.NOT_IN_STORAGE -> return Outcome.NotInStorage
            Gate.LINKED_NO_BASE -> {
                Analytics.linkedFileResolved(Analytics.LinkedOutcome.NO_BASE)
                return Outcome.LinkedNoBase
            }
            Gate.STOPPED -> return Outcome.Stopped
            // The first-paper gate proceeds to download like ENTITLED and is only logged here.
            Gate.FIRST_PAPER -> Log.d("BradaniaBilling", "gate open allowed: freeFirstPaper doc=${doc.id}")
            Gate.CACHED, Gate.ENTITLED -> {}
        }
        // onDownload fires before the fetch and only when the gate was not CACHED.
        val downloadsPdf = gate != Gate.CACHED
        if (downloadsPdf) onDownload()
        return try {
            PdfDownloads.fetch(client, context, doc, groupId).also {
                // The allowance is consumed only after PdfDownloads.fetch returns; a failed
                // download throws past this and leaves it unused.
                if (gate == Gate.FIRST_PAPER) FirstPaperAllowance.noteFetched(context, doc.id)
            }.let { Outcome.Ready(it) }
        } catch (e: CancellationException) {
            // Rethrown before the generic catch so coroutine cancellation propagates instead of
            // being reported as Outcome.Failed.
            throw e
        } catch (e: Exception) {
            outcomeOf(e)
        }
    }

    /**
     * The wire reason an [outcome] is reported under, or **null** when it is not a failure worth tracking.
     */
    fun failureReason(outcome: Outcome): String? =
        when (outcome) {
            // Every flavour of missing file shares the "not_found" reason.
            Outcome.NoPdf, Outcome.NotInStorage, is Outcome.LinkedNotFound -> "not_found"
            Outcome.LinkedNoBase -> Analytics.FailureReason.NOT_CONFIGURED.wire
            Outcome.LinkedNoPermission -> Analytics.FailureReason.REJECTED.wire
            is Outcome.WebDavFailed -> Analytics.classify(outcome.error).wire
            is Outcome.WebDavUnverified -> (outcome.check.error?.let(Analytics::classify) ?: Analytics.FailureReason.NOT_CONFIGURED).wire
            is Outcome.Failed -> Analytics.classify(outcome.error).wire
            // Stopped is not tracked as a failure; the gate declined, nothing failed.
            Outcome.Stopped, is Outcome.Ready -> null
        }

    /**
     * Route a fetch failure to its own outcome instead of defaulting to [Outcome.Failed].
     */
    internal fun outcomeOf(error: Exception): Outcome =
        when (error) {
            is ZoteroNotFoundException -> Outcome.NotInStorage
            is LinkedFileException ->
                when (error.kind) {
                    LinkedFileException.Kind.NO_BASE -> Outcome.LinkedNoBase
                    LinkedFileException.Kind.NO_PERMISSION -> Outcome.LinkedNoPermission
                    // An UNSAFE linked file is reported the same way as a missing one and carries
                    // its file name.
                    LinkedFileException.Kind.NOT_FOUND, LinkedFileException.Kind.UNSAFE ->
                        Outcome.LinkedNotFound(error.fileName)
                    // UNREADABLE becomes a generic failure, so failureReason classifies it through
                    // Analytics.
                    LinkedFileException.Kind.UNREADABLE -> Outcome.Failed(error)
                }
            is WebDavError -> Outcome.WebDavFailed(error)
            is WebDavNotVerified -> Outcome.WebDavUnverified(error.check)
            else -> Outcome.Failed(error)
        }
}
