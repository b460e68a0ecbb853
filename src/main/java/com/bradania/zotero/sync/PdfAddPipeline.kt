package com.bradania.zotero.sync

import android.content.Context
import com.bradania.zotero.R
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.zotero.filesync.WebDavNotVerified
import com.bradania.zotero.filesync.WebDavSettingsStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.AppState
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.rename.PaperRenameApp
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.zotero.ZoteroApiException
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroRateLimitedException
import java.io.File
import java.io.IOException
import java.nio.file.Files
import java.nio.file.StandardCopyOption
import java.util.concurrent.CancellationException
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Turns a staged local PDF into an item in the library.
 *
 * How far an add has got is recorded in [PendingAddStore], so an interrupted add can be
 * picked up again from where it stopped.
 */
object PdfAddPipeline {
    /**
     * filename holds the validated name that was sent, not the one passed in.
     */
    class Added(val item: ZoteroClient.CreatedItem, val filename: String)

    /**
     * How far an add has got: the phase's string resource, and the bytes sent out of the total
     * where a transfer reports them.
     */
    data class Progress(val phase: Int, val sent: Long = 0, val total: Long = 0) {
        /**
         * The percent is null until a total is known. For example, 512 of 2048 bytes gives 25.
         * Overshoot is clamped to 100.
         */
        val percent: Int?
            get() = if (total > 0) (sent * 100 / total).toInt().coerceIn(0, 100) else null
    }

    /**
     * Directory that holds PDFs staged for an add.
     */
    fun stagingDir(context: Context): File = File(context.filesDir, "pdf-add")

    /**
     * Creates an item with the [staged] file as its PDF attachment, and deletes the staged file
     * once the add is done.
     *
     * A stop that can be retried throws [RetryLater] when [mayRetry] is set, [workId] is given and
     * the add has a resumable record; the staged file and the record then stay in place. A
     * cancellation that [stopIsFinal] reports as not final is rethrown as it is. Any other failure
     * cleans up the pending record, deletes the staged file and is rethrown.
     *
     * [resume] carries what a previous attempt recorded, so a new attempt can continue from it.
     */
    suspend fun run(
        client: ZoteroClient,
        context: Context,
        staged: File,
        filename: String,
        groupId: String?,
        workId: String?,
        startedAt: Long = System.currentTimeMillis(),
        process: String = "running",
        via: Analytics.AddVia? = null,
        stopIsFinal: suspend () -> Boolean = { true },
        onProgress: (Progress) -> Unit = {},
        // Modification time of the source file, used when no resumed record carries one.
        sourceMtimeMs: Long? = null,
        resume: PendingAddStore.Pending? = null,
        // Whether a stop that can be retried ends this run as [RetryLater] rather than as a failure.
        mayRetry: Boolean = false,
    ): Added {
        // Pending records are kept per user.
        val store = PendingAddStore(context, client.userId)
        // A record that cannot resume is dropped here, and the add starts over from nothing.
        var resumeFrom = resume?.takeIf(PendingAddStore.Pending::canResume)
        // The last stage the upload reported; null before the item is created.
        var stage: String? = resumeFrom?.stage
        var current = resumeFrom
        // A resumed record's mtime wins, so every attempt sends the same value. A source mtime of
        // 0 or less is ignored, and the current time is used instead.
        val mtimeMs =
            resumeFrom?.mtimeMs
                ?: sourceMtimeMs?.takeIf { it > 0L }
                ?: System.currentTimeMillis()
        // Resuming is always announced as WebDAV. The group and the file sync mode are only
        // consulted for a fresh add.
        val phase = uploadPhase(context, client.userId, groupId, resuming = resumeFrom != null)
        onProgress(Progress(R.string.library_add_processing))

        /**
         * Remembers [pending] as the current record and updates it in the store.
         *
         * @param pending What to record.
         */
        fun keep(pending: PendingAddStore.Pending) {
            current = pending
            store.update(pending)
        }

        // This is declared outside the try so the failure branch can report the item type.
        var metadata: ZoteroClient.PdfAddMetadata? = null
        return try {
            // Metadata extraction can never fail the add. Any error falls back to a title taken
            // from the filename.
            metadata = runCatching {
                PaperRenameApp.pdfAddMetadata(context, staged, filename)
            }.getOrElse { ZoteroClient.PdfAddMetadata(ZoteroClient.titleFromFilename(filename)) }
            onProgress(Progress(phase))
            val validName = ZoteroClient.validPdfFilename(filename)
            // The size is read before the staged file is moved away below. After the move,
            // length() would report 0.
            val size = staged.length()
            val created = client.createDocumentFromPdf(
                filename = validName,
                file = staged,
                metadata = metadata,
                groupId = groupId,
                onCreated = { parentKey ->
                    val pending = PendingAddStore.Pending(parentKey, groupId, null, workId, null, null, mtimeMs)
                    current = pending
                    // A background add always records the new item; a foreground one only when no
                    // other record is pending.
                    if (workId != null || store.pending == null) store.pending = pending
                },
                onStage = { stageName ->
                    if (stage == ZoteroClient.PdfAddStage.UPLOAD_STORAGE.wire) {
                        // The upload to storage is over once a later stage is reported.
                        Analytics.transferFinished(
                            "upload",
                            Analytics.transferOutcome(null),
                            process,
                            AppState.label(),
                        )
                    }
                    stage = stageName
                    if (ZoteroClient.PdfAddStage.of(stageName)?.isWebDav == true) {
                        // Only WebDAV stages are written to the pending record.
                        current?.let { keep(it.copy(stage = stageName)) }
                    }
                },
                onSent = { sent, total -> onProgress(Progress(phase, sent, total)) },
                onItemKey = { key -> current?.let { keep(it.copy(attachmentKey = key)) } },
                sourceMtimeMs = mtimeMs,
                resume = resumeFrom?.let { previous ->
                    ZoteroClient.PdfAddResume(
                        previous.id,
                        previous.attachmentKey!!,
                        ZoteroClient.PdfAddStage.of(previous.stage)!!,
                        mtimeMs,
                    )
                },
                // Background adds get a longer upload timeout.
                uploadTimeoutMs = if (workId != null) 600_000L else 60_000L,
            )
            DiagnosticLog.record("pdf-add", "created item=${created.id} attachment=${created.fileId}")
            Analytics.pdfAddSucceeded(
                metadata.itemType,
                metadata.source ?: "none",
                (System.currentTimeMillis() - startedAt) / 1000.0,
                size,
                AppState.label(),
                via,
            )
            // Moves the staged file into place as the attachment's local copy.
            val adopted = PdfDownloads.adoptUploaded(client, context, created) {
                // Any file already at the attachment's local path is overwritten.
                Files.move(staged.toPath(), it.toPath(), StandardCopyOption.REPLACE_EXISTING)
            }
            // A foreground add does not record its item when another record was already pending.
            // In that case the stored record belongs to some other add and is left alone.
            if (adopted && store.pending?.id == created.id) {
                // The pending record belongs to this item, so it gets the attachment key.
                store.pending = (current ?: PendingAddStore.Pending(created.id, groupId, null, workId, null, null, null))
                    .copy(attachmentKey = created.fileId, workId = workId)
            }
            // If the move above succeeded, this finds nothing to delete. Otherwise it drops the
            // staged copy.
            staged.delete()
            Added(created, validName)
        } catch (e: Exception) {
            if (e is CancellationException) {
                // This coroutine is already cancelled, so stopIsFinal runs under NonCancellable.
                // Otherwise its first suspension would throw at once.
                val userCancelled = withContext(NonCancellable) { stopIsFinal() }
                // A stop that is not final leaves before any cleanup, so the staged file and the
                // pending record both survive for a later run.
                if (!userCancelled) throw e
            }
            // A stop counts as passing only when a resumable record exists to continue from.
            val passing = current?.canResume == true && isPassing(e)
            // A cancellation never becomes RetryLater. A final one falls through to the full
            // failure cleanup below.
            if (mayRetry && workId != null && passing && e !is CancellationException) {
                // The staged file and the pending record stay in place for the next attempt.
                DiagnosticLog.record(
                    "pdf-add",
                    "stopped stage=$stage, to go on later (${e.javaClass.simpleName})",
                )
                throw RetryLater(e)
            }
            DiagnosticLog.recordFailure("pdf-add", "failed stage=${stage ?: "before_create"}", e.javaClass.simpleName)
            // An upload to storage that was cut off is reported as finished with this failure.
            if (stage == ZoteroClient.PdfAddStage.UPLOAD_STORAGE.wire) {
                Analytics.transferFinished(
                    "upload",
                    Analytics.transferOutcome(e),
                    process,
                    AppState.label(),
                )
            }
            metadata?.let {
                Analytics.pdfAddFailed(
                    stage ?: "before_create",
                    Analytics.classify(e),
                    it.itemType,
                    AppState.label(),
                    via,
                )
            }
            // Cleans up what the failed add left behind.
            current?.let { PendingAddCleanup.run(client, context, PendingAddCleanup.Trigger.FAILURE, it) }
            // The staged file is removed on every failure that is not retried.
            staged.delete()
            throw e
        }
    }

    /**
     * Whether [error] is a passing stop that a later attempt may get past, as against one that
     * going again would not change.
     */
    internal fun isPassing(error: Throwable): Boolean = when (error) {
        is WebDavError.Unreachable -> true
        is WebDavError -> error is WebDavError.RateLimited ||
            (error is WebDavError.BadResponse && error.code >= 500)
        // Only a server that could not be reached is worth trying again.
        is WebDavNotVerified -> error.check.outcome == ServerCheck.Outcome.UNREACHABLE
        is ZoteroRateLimitedException -> true
        is ZoteroApiException -> error.code >= 500
        is IOException -> true
        else -> false
    }

    /**
     * The string resource the upload phase is announced under: WebDAV when resuming, or when the
     * add has no group and file sync is set to WebDAV; Zotero storage otherwise.
     */
    internal fun uploadPhase(context: Context, userId: String, groupId: String?, resuming: Boolean): Int =
        if (!resuming && (!groupId.isNullOrEmpty() ||
                WebDavSettingsStore(context, userId).settings.mode != FileSyncMode.WEBDAV)
        ) {
            R.string.library_add_uploading_zotero
        } else {
            R.string.library_add_uploading_webdav
        }

    /**
     * The original failure is kept as the cause.
     */
    class RetryLater(cause: Exception) : Exception("pdf add stopped, to go on later", cause)
}
