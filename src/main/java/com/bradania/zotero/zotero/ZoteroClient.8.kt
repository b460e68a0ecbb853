package com.bradania.zotero.zotero

import android.content.Context
import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.zotero.filesync.WebDavAccount
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.webdav.ZoteroWebDavFiles
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ZoteroClient(private val appContext: Context) {

    /** One sidecar read, plus the source that actually served it. */
    class SidecarBytes(val data: ByteArray, val source: FileSource)

    /**
     * Download a sidecar from whichever mirror actually holds it.
     *
     * Tries Zotero storage and the WebDAV server in the order given by [PdfDownloads.sourceOrder]
     * for the account's mode, stopping at the first that has it. [remembered] is the source the
     * attachment was last served from and is passed on to that ordering.
     *
     * A real failure from one mirror is remembered and rethrown only when no other mirror served
     * the sidecar; with no failure and no mirror holding it, a [ZoteroNotFoundException] is thrown.
     */
    suspend fun downloadSidecarBytes(
        itemKey: String,
        filename: String?,
        expectedMd5: String?,
        groupId: String,
        remembered: FileSource,
    ): SidecarBytes {
        val account = WebDavAccounts.forDownload(appContext, userId, groupId)
        var firstFailure: Exception? = null
        /**
         * Without an account, the ordering is asked for Zotero mode with accountUsable false. The
         * first source that returns bytes ends the search.
         */
        for (source in PdfDownloads.sourceOrder(
            accountMode = account?.mode ?: FileSyncMode.ZOTERO,
            accountUsable = account != null,
            remembered = remembered,
        )) {
            when (source) {
                FileSource.ZFS -> try {
                    val data = downloadFileBytes(itemKey, groupId)
                    return SidecarBytes(data, FileSource.ZFS)
                } catch (e: ZoteroNotFoundException) {
                    DiagnosticLog.record("ink-sidecar", "read · not in Zotero storage item=$itemKey")
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Exception) {
                    // Only the first failure is kept and later ones are dropped. It is rethrown
                    // only if no later source returns the bytes.
                    if (firstFailure == null) firstFailure = e
                }
                // With no account the WebDAV source is skipped silently and records no failure.
                FileSource.WEBDAV -> if (account != null) {
                    try {
                        sidecarFromWebDav(account, itemKey, filename, expectedMd5)
                            ?.let { return SidecarBytes(it, FileSource.WEBDAV) }
                    } catch (e: CancellationException) {
                        throw e
                    } catch (e: Exception) {
                        if (firstFailure == null) firstFailure = e
                    }
                }
                // These sources are never tried for a sidecar.
                FileSource.LINKED, FileSource.PC -> Unit
            }
        }
        // Nothing served it: surface the first real failure, otherwise report it as missing.
        throw firstFailure
            ?: ZoteroNotFoundException("sidecar $itemKey has no file in Zotero storage or on the WebDAV server")
    }

    /**
     * Fetch the sidecar from the WebDAV server into a staging file and read its bytes.
     * Returns `null` when the server does not hold it. The staging file is always deleted.
     */
    private suspend fun sidecarFromWebDav(
        account: WebDavAccount,
        itemKey: String,
        filename: String?,
        expectedMd5: String?,
    ): ByteArray? {
        // Called before the try, so if it throws no staging file has been made and nothing needs
        // deleting.
        account.ensureVerified()
        val staged = sidecarStagingFile(itemKey)
        try {
            return when (val download = account.download(itemKey, filename.orEmpty(), expectedMd5, staged)) {
                is ZoteroWebDavFiles.Download.Stored -> {
                    DiagnosticLog.record("ink-sidecar", "read · from the WebDAV server (${download.matched.wire}) item=$itemKey")
                    withContext(Dispatchers.IO) { staged.readBytes() }
                }
                ZoteroWebDavFiles.Download.NotOnServer, ZoteroWebDavFiles.Download.ZipMissing -> {
                    DiagnosticLog.record("ink-sidecar", "read · not on the WebDAV server ($download) item=$itemKey")
                    null
                }
            }
        } finally {
            // Runs on success, on NotOnServer or ZipMissing, and on any thrown error.
            staged.delete()
        }
    }
}
