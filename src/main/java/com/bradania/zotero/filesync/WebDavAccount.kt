package com.bradania.zotero.filesync

import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.webdav.ServerCheck
import com.bradania.zotero.webdav.ServerUrl
import com.bradania.zotero.webdav.WebDavClient
import com.bradania.zotero.webdav.WebDavError
import com.bradania.zotero.webdav.ZoteroWebDavFiles
import java.io.File

/**
 * A configured WebDAV account, ready to verify and move files.
 *
 * File operations go through [authChecked]: a server that rejects the credentials drops the
 * stored verdict, so the next transfer has to verify again.
 */
class WebDavAccount internal constructor(
    val userId: String,
    val settings: WebDavSettingsStore.Settings,
    val client: WebDavClient,
    private val store: WebDavSettingsStore,
    private val workDir: File,
) {
    val server: ServerUrl get() = client.server

    val mode: FileSyncMode get() = settings.mode

    /** A file-sync endpoint bound to a per-call wall-clock budget. */
    fun files(maxTotalWaitMs: Long = 60_000L): ZoteroWebDavFiles =
        ZoteroWebDavFiles(
            client, workDir, sleeper = WebDavAccounts.sleeper,
            maxTotalWaitMs = maxTotalWaitMs,
        )

    /**
     * Probe the server unless the stored settings are already verified. The result is recorded,
     * and a check that did not pass throws [WebDavNotVerified].
     */
    suspend fun ensureVerified() {
        // Reads the store rather than the constructor's settings, so a verdict dropped by
        // authChecked makes the next transfer probe again.
        if (store.settings.verified) return
        val result = ServerCheck(client).run()
        // The result is stored before the throw below, so a failed check is recorded too.
        WebDavAccounts.record(store, result)
        DiagnosticLog.record("webdav", buildString {
            append("verify before a transfer · ")
            append(result.outcome.wire)
            append(" · ")
            append(server.kind.wire)
        })
        if (!result.outcome.verified) throw WebDavNotVerified(result)
    }

    /** Download [filename] of [itemKey] into [destination], expecting [expectedMd5]. */
    suspend fun download(
        itemKey: String,
        filename: String,
        expectedMd5: String?,
        destination: File,
        maxTotalWaitMs: Long = 60_000L,
    ): ZoteroWebDavFiles.Download {
        return authChecked {
            // Each call builds its own ZoteroWebDavFiles, so the wait budget applies per
            // operation.
            files(maxTotalWaitMs).download(
                itemKey = itemKey, filename = filename,
                expectedMd5 = expectedMd5, destination = destination,
            )
        }
    }

    /**
     * Upload the file of a new attachment under [filename]. A new attachment has no earlier
     * version on the server, so a conflict is an error.
     */
    suspend fun upload(
        itemKey: String,
        file: File,
        filename: String,
        mtimeMs: Long,
        resumeFrom: ZoteroWebDavFiles.Stage = ZoteroWebDavFiles.Stage.ZIP,
        onStage: ((String) -> Unit)? = null,
        onProgress: ((Long, Long) -> Unit)? = null,
        maxTotalWaitMs: Long = 60_000L,
    ): ZoteroWebDavFiles.Upload.Stored {
        val result = authChecked {
            files(maxTotalWaitMs).upload(
                itemKey, file, filename, mtimeMs,
                replacing = null, resumeFrom = resumeFrom,
                onStage = onStage, onProgress = onProgress,
            )
        }

        // Conflict becomes an IllegalStateException. It is not a WebDavError.Auth, so the verdict
        // is kept.
        return when (result) {
            is ZoteroWebDavFiles.Upload.Stored -> result
            is ZoteroWebDavFiles.Upload.Conflict -> error("a new attachment met a .prop")
        }
    }

    /** Replace an existing file, guarded against another device changing it since [lastSyncedMd5]. */
    @Throws(WebDavError.Auth::class)
    suspend fun replace(
        itemKey: String,
        file: File,
        filename: String,
        mtimeMs: Long,
        lastSyncedMd5: String?,
        onStage: ((String) -> Unit)? = null,
        maxTotalWaitMs: Long = 60_000L,
    ): ZoteroWebDavFiles.Upload {
        // Unlike upload, a Conflict is returned here for the caller to handle.
        return authChecked {
            files(maxTotalWaitMs).upload(
                itemKey, file, filename, mtimeMs,
                replacing = ZoteroWebDavFiles.Replacing(lastSyncedMd5),
                onStage = onStage,
            )
        }
    }

    /** Remove an item's file from the server. */
    suspend fun remove(itemKey: String) {
        // Uses the default 60 000 ms budget.
        authChecked { files().remove(itemKey) }
    }

    /**
     * Run a file operation; on a bad-credentials answer, drop the verdict and let the auth error
     * propagate.
     */
    @Throws(WebDavError.Auth::class)
    private inline fun <T> authChecked(block: () -> T): T {
        // Being inline lets block call suspend functions, since every caller here is a suspend
        // function.
        return try {
            block()
        } catch (auth: WebDavError.Auth) {
            // The verdict is dropped before the rethrow, so ensureVerified cannot pass on the
            // stale verdict afterwards.
            store.dropVerified()
            DiagnosticLog.record("webdav", buildString {
                append("password refused · verify again before the next transfer · ")
                append(server.kind.wire)
            })
            // The same auth error is rethrown, so callers still see the refusal.
            throw auth
        }
    }

    override fun toString(): String = "WebDavAccount(${server.kind.wire}, ${mode.wire})"
}
