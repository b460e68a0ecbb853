package com.bradania.zotero.zotero

import android.content.Context
import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.filesync.WebDavAccount
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.filesync.WebDavNotConfigured
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.webdav.ZoteroWebDavFiles
import java.io.File
import java.util.UUID
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ZoteroClient(
    private val appContext: Context,
) {
    /** A sidecar file after its upload settled, and the storage it settled in. */
    class SidecarStored(val md5: String, val source: FileSource)

    /**
     * Uploads a sidecar file to Zotero storage; when that storage is full and a WebDAV account
     * is configured for the group, the file goes to the WebDAV server instead.
     */
    suspend fun uploadSidecarFile(
        itemKey: String,
        filename: String,
        contentType: String,
        data: ByteArray,
        lastSyncedMd5: String,
        groupId: String,
        mtimeMs: Long,
    ): SidecarStored = try {
        SidecarStored(
            uploadItemFile(itemKey, filename, contentType, data, lastSyncedMd5, groupId),
            FileSource.ZFS,
        )
    } catch (full: ZoteroQuotaException) {
        // With no WebDAV account for the group, the original quota error reaches the caller
        // unchanged.
        val account = sidecarWebDavAccount(groupId) ?: throw full
        DiagnosticLog.record(
            "ink-sidecar",
            "push · Zotero storage is full; the file goes to the WebDAV server instead",
        )
        SidecarStored(
            uploadSidecarToWebDav(account, itemKey, filename, data, lastSyncedMd5, mtimeMs),
            FileSource.WEBDAV,
        )
    }

    /** The group's WebDAV upload account, or null when it is not configured. */
    private fun sidecarWebDavAccount(groupId: String): WebDavAccount? = try {
        WebDavAccounts.forUpload(appContext, userId, groupId)
    } catch (e: WebDavNotConfigured) {
        null
    }

    /**
     * Uploads one sidecar file to the WebDAV account through a staging file, then records the
     * stored file's md5 and mtime on the item. Returns that md5.
     */
    private suspend fun uploadSidecarToWebDav(
        account: WebDavAccount,
        itemKey: String,
        filename: String,
        data: ByteArray,
        lastSyncedMd5: String,
        mtimeMs: Long,
    ): String {
        // Tracks the last step reached so failure analytics name it. It starts at the zip step,
        // and the replace callback advances it.
        var stage = PdfAddStage.WEBDAV_ZIP
        account.ensureVerified()
        // Each call gets its own randomly suffixed file, so two uploads for the same item never
        // share a staging file.
        val raw = sidecarStagingFile(itemKey)
        try {
            withContext(Dispatchers.IO) { raw.writeBytes(data) }
            // Wire names that PdfAddStage.of does not recognise leave the stage unchanged.
            when (val upload = account.replace(itemKey, raw, filename, mtimeMs, lastSyncedMd5, { wire: String ->
                PdfAddStage.of(wire)?.let { stage = it }
            })) {
                is ZoteroWebDavFiles.Upload.Stored -> {
                    // Set before the metadata write, so a failure there is reported at the
                    // item-md5 step.
                    stage = PdfAddStage.ITEM_MD5
                    val linked = writeFileMetadata(itemKey, upload.md5, upload.mtimeMs, null)
                    Analytics.webDavUploaded(
                        if (linked) Analytics.WebDavUpload.OK else Analytics.WebDavUpload.KEPT_THEIRS,
                        stage.wire, data.size, Analytics.WebDavUploadKind.SIDECAR
                    )
                    // Analytics are already recorded here, and the conflict catch below rethrows
                    // without recording again.
                    if (!linked) throw ZoteroConflictException("$itemKey: the sidecar's md5 met another file's")
                    return upload.md5
                }

                // The .prop on the server names a file this device did not put there.
                is ZoteroWebDavFiles.Upload.Conflict -> {
                    Analytics.webDavUploaded(
                        Analytics.WebDavUpload.KEPT_THEIRS, stage.wire,
                        data.size, Analytics.WebDavUploadKind.SIDECAR,
                    )
                    throw ZoteroConflictException("$itemKey: the .prop on the server names a file this device did not put there")
                }
            }
        } catch (e: CancellationException) {
            // Cancellation is rethrown before the generic catch, so it is never counted as a
            // failed upload.
            throw e
        } catch (e: ZoteroConflictException) {
            // Both conflict paths record analytics before throwing, so this path records nothing a
            // second time.
            throw e // classified at the thrower
        } catch (e: Exception) {
            Analytics.webDavUploaded(
                Analytics.webDavUploadOutcome(e), stage.wire,
                data.size, Analytics.WebDavUploadKind.SIDECAR,
            )
            throw e
        } finally {
            // The staging file is removed on every outcome, including cancellation.
            raw.delete()
        }
    }

    /** A per-upload scratch file in the cache's webdav folder. */
    private fun sidecarStagingFile(itemKey: String): File =
        File(appContext.cacheDir, "webdav").also { it.mkdirs() }
            .resolve("$itemKey.${UUID.randomUUID().toString().take(8)}.sidecar")

}
