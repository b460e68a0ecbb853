package com.bradania.zotero.sync

import android.content.Context
import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.webdav.ZoteroWebDavFiles
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroNotFoundException
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Brings an attachment's PDF onto the device: from the cache, the linked folder, Zotero storage
 * or the WebDAV server, and records where it came from in the [SyncCatalog].
 */
object PdfDownloads {

    /** A PDF on the device: the local [file], its attachment key, md5 and library. */
    class Fetched(val file: File, val fileId: String, val filehash: String, val groupId: String?)

    /**
     * The local copy of [doc]'s PDF, downloading it when there is none (or, for a linked file,
     * when the linked file changed). Throws [ZoteroNotFoundException] when no source holds it.
     */
    suspend fun fetch(
        client: ZoteroClient,
        context: Context,
        doc: ZoteroClient.RemoteDocument,
        groupId: String?,
    ): Fetched {
        val fileId = doc.fileId ?: throw ZoteroNotFoundException("${doc.id} has no PDF")
        val target = client.cachedFilePath(fileId)
        val catalog = SyncCatalog(context, client.userId)
        val known = catalog.entry(fileId)
        val linkedPath = doc.linkedPath
        val stale = doc.isLinkedPdf && LinkedFiles.changed(context, client.userId, known)
        if (target.exists() && !stale) {
            return Fetched(target, fileId, known?.filehash ?: hashOf(doc, target), groupId)
        }
        var entry = SyncCatalog.Entry(fileId, doc.id, "", doc.title, groupId)
        if (doc.isLinkedPdf && linkedPath != null) {
            val copied = LinkedFiles.copy(context, client.userId, fileId, linkedPath, target)
            entry = entry.copy(
                source = FileSource.LINKED,
                linkedPath = copied.path,
                linkedSize = copied.stat?.size,
                linkedMtime = copied.stat?.mtimeMs,
            )
        } else {
            entry = entry.copy(source = download(client, context, doc, fileId, target, groupId, known?.source))
        }
        entry = entry.copy(filehash = hashOf(doc, target), mtime = doc.fileMtime)
        catalog.record(entry)
        return Fetched(target, fileId, entry.filehash, groupId)
    }

    /**
     * Moves a just-uploaded PDF into place as [created]'s local copy through [move] and records
     * it; false when the item names no md5 to record it under.
     */
    fun adoptUploaded(client: ZoteroClient, context: Context, created: ZoteroClient.CreatedItem, move: (File) -> Unit): Boolean {
        val filehash = ZoteroClient.normalizedMd5(created.filehash) ?: return false
        val target = client.cachedFilePath(created.fileId)
        target.parentFile?.mkdirs()
        move(target)
        SyncCatalog(context, client.userId).record(
            SyncCatalog.Entry(
                created.fileId, created.id, filehash, created.title, created.groupId,
                source = created.source, mtime = created.fileMtime,
            ),
        )
        return true
    }

    /** Drops the local copy and the record of an upload whose item was taken back. */
    fun discardUploaded(client: ZoteroClient, context: Context, fileId: String) {
        client.cachedFilePath(fileId).delete()
        SyncCatalog(context, client.userId).remove(fileId)
    }

    /**
     * The order to try the file sources in: the account's own mode first, Zotero storage alone
     * without a usable WebDAV account, and the [remembered] source ahead of both.
     */
    fun sourceOrder(accountMode: FileSyncMode, accountUsable: Boolean, remembered: FileSource?): Iterable<FileSource> {
        if (!accountUsable) return listOf(FileSource.ZFS)
        val byMode = if (accountMode == FileSyncMode.WEBDAV) {
            listOf(FileSource.WEBDAV, FileSource.ZFS)
        } else {
            listOf(FileSource.ZFS, FileSource.WEBDAV)
        }
        return if (remembered in byMode) listOf(remembered!!) + (byMode - remembered) else byMode
    }

    /**
     * Downloads into [target] from the first source that holds the file; returns that source.
     * A real failure of one source is thrown only when no later source serves the file.
     */
    private suspend fun download(
        client: ZoteroClient,
        context: Context,
        doc: ZoteroClient.RemoteDocument,
        fileId: String,
        target: File,
        groupId: String?,
        remembered: FileSource?,
    ): FileSource {
        val account = WebDavAccounts.forDownload(context, client.userId, groupId)
        var firstFailure: Exception? = null
        for (source in sourceOrder(account?.mode ?: FileSyncMode.ZOTERO, account != null, remembered)) {
            try {
                when (source) {
                    FileSource.ZFS -> {
                        client.downloadFile(fileId, target, groupId)
                        return source
                    }
                    FileSource.WEBDAV -> {
                        val webDav = account ?: continue
                        webDav.ensureVerified()
                        val fetched = webDav.download(fileId, doc.fileName.orEmpty(), doc.filehash, target)
                        if (fetched is ZoteroWebDavFiles.Download.Stored) return source
                    }
                    FileSource.LINKED, FileSource.PC -> Unit
                }
            } catch (e: CancellationException) {
                throw e
            } catch (e: ZoteroNotFoundException) {
                // Not in this storage: the next source may hold it.
            } catch (e: Exception) {
                if (firstFailure == null) firstFailure = e
            }
        }
        throw firstFailure ?: ZoteroNotFoundException("$fileId is in no file storage")
    }

    /** The md5 the item names for the file, or the local copy's own. */
    private suspend fun hashOf(doc: ZoteroClient.RemoteDocument, file: File): String =
        ZoteroClient.normalizedMd5(doc.filehash) ?: withContext(Dispatchers.IO) { ZoteroClient.md5Hex(file) }
}
