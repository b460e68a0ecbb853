package com.bradania.zotero.zotero

import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.filesync.WebDavAccount
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.webdav.ZoteroWebDavFiles
import java.io.File
import java.security.MessageDigest
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

class ZoteroClient {

    /**
     * Creates the parent item and its attachment (unless [resume] already holds their keys),
     * uploads the PDF to WebDAV and writes the file's md5/mtime onto the attachment.
     * Upload and metadata outcomes are reported to [Analytics].
     */
    private suspend fun createDocumentOnWebDav(
        account: WebDavAccount,
        filename: String,
        pdf: File,
        metadata: PdfAddMetadata?,
        onItemCreated: ((String) -> Unit)?,
        onStage: ((String) -> Unit)?,
        onProgress: ((Long, Long) -> Unit)?,
        onAttachmentCreated: ((String) -> Unit)?,
        mtimeMs: Long?,
        resume: PdfAddResume?,
        maxWaitMs: Long
    ): CreatedItem {
        val meta = metadata ?: PdfAddMetadata()
        val title = meta.title?.trim()?.takeIf { it.isNotEmpty() } ?: titleFromFilename(filename)

        // Runs before any item is created.
        account.ensureVerified()

        val parentKey = resume?.parentKey ?: run {
            onStage?.invoke(PdfAddStage.CREATE_ITEM.wire)
            createParentItem(meta, title, null).also { onItemCreated?.invoke(it) }
        }

        // Stays null when the attachment key comes from resume.
        var attachmentVersion: Int? = null
        val attachmentKey = resume?.attachmentKey ?: run {
            onStage?.invoke(PdfAddStage.CREATE_ATTACHMENT.wire)
            val (key, version) = createItem(attachmentWrite(parentKey, filename), null)
            attachmentVersion = version
            onAttachmentCreated?.invoke(key)
            key
        }

        // A resumed add keeps its original mtime; otherwise use the caller's value when positive.
        val mtime = resume?.mtimeMs ?: mtimeMs?.takeIf { it > 0L } ?: System.currentTimeMillis()

        // Without a resume, the upload starts from the zip step.
        var stage = resume?.stage ?: PdfAddStage.WEBDAV_ZIP
        val md5 = try {
            // Resuming at ITEM_MD5 skips the upload and hashes the local file instead.
            val hash = if (stage == PdfAddStage.ITEM_MD5) {
                // The file is already on the server; only its hash is needed for the item.
                withContext(Dispatchers.IO) {
                    val digest = MessageDigest.getInstance("MD5")
                    pdf.inputStream().use { input ->
                        val buffer = ByteArray(8192)
                        while (true) {
                            val read = input.read(buffer)
                            if (read < 0) break
                            digest.update(buffer, 0, read)
                        }
                    }
                    // Lowercase hex with two digits per byte, so the 16-byte digest gives 32
                    // characters.
                    digest.digest().joinToString("") { "%02x".format(it) }
                }
            } else {
                val uploadStage = if (stage == PdfAddStage.WEBDAV_PROP) {
                    ZoteroWebDavFiles.Stage.PROP
                } else {
                    ZoteroWebDavFiles.Stage.ZIP
                }
                val stored = account.upload(
                    attachmentKey,
                    pdf,
                    filename,
                    mtime,
                    uploadStage,
                    { wire ->
                        PdfAddStage.values().firstOrNull { it.wire == wire }?.let { stage = it }
                        onStage?.invoke(wire)
                    },
                    onProgress,
                    maxWaitMs
                )
                (stored as ZoteroWebDavFiles.Upload.Stored).md5
            }
            // Set before the metadata write so that a failure there is reported under the item-md5
            // step, not under the last upload step.
            stage = PdfAddStage.ITEM_MD5
            onStage?.invoke(PdfAddStage.ITEM_MD5.wire)
            val written = writeFileMetadata(attachmentKey, hash, mtime, null, attachmentVersion)
            Analytics.webDavUploaded(
                if (written) Analytics.WebDavUpload.OK else Analytics.WebDavUpload.KEPT_THEIRS,
                stage.wire,
                pdf.length()
            )
            hash
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            Analytics.webDavUploaded(Analytics.webDavUploadOutcome(e), stage.wire, pdf.length())
            throw e
        }

        // For example, [" A ", "", "B"] gives "A; B".
        val authorsList = meta.authorNames.map { it.trim() }.filter { it.isNotEmpty() }
        return CreatedItem(
            parentKey,
            title,
            authorsList.joinToString("; "),
            authorsList,
            meta.year,
            meta.doi,
            meta.arxiv,
            attachmentKey,
            md5,
            null,
            FileSource.WEBDAV,
            mtime
        )
    }
}
