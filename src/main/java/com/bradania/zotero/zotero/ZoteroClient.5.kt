package com.bradania.zotero.zotero

import android.content.Context
import com.bradania.zotero.filesync.WebDavAccount
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.filesync.WebDavNotConfigured
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

// This file shows part 5 of the ZoteroClient class. This part holds the PDF upload flow:
// creating a document from a PDF file and creating its parent and attachment items.
// Members used here that are declared in other parts:
//   val userId: String
//   private fun lib(groupId: String?): String
//   private fun attachmentWrite(parentKey: String, filename: String): JSONObject
//   private suspend fun createParentItem(meta: PdfAddMetadata, title: String, groupId: String?): String
//   suspend fun createItems(writes: List<JSONObject>, groupId: String?): List<String>
//   companion object (Companion)
//   class CreatedItem
//   class PdfAddMetadata
//   class PdfAddResume
//   enum class PdfAddStage
//   createDocumentOnWebDav
class ZoteroClient(private val appContext: Context, internal val transport: ZoteroTransport) {

    @Throws(WebDavNotConfigured::class, ZoteroApiException::class)
    suspend fun createDocumentFromPdf(
        filename: String,
        pdf: File,
        metadata: PdfAddMetadata?,
        groupId: String?,
        onItemCreated: ((String) -> Unit)?,
        onStage: ((String) -> Unit)?,
        onProgress: ((Long, Long) -> Unit)?,
        onAttachmentCreated: ((String) -> Unit)?,
        mtimeMs: Long?,
        resume: PdfAddResume?,
        maxWaitMs: Long,
    ): CreatedItem {
        // Check the "%PDF-" magic header off the main thread.
        val isPdf = withContext(Dispatchers.IO) {
            pdf.inputStream().use { input ->
                val header = ByteArray(5)
                // A file shorter than five bytes, or one whose first five bytes are not exactly
                // "%PDF-", is rejected.
                input.read(header) == 5 && String(header, Charsets.US_ASCII) == "%PDF-"
            }
        }
        if (!isPdf) {
            // Non-PDF input is reported as a 400 API error, before any account lookup or item
            // creation.
            throw ZoteroApiException(400, "Not a PDF")
        }
        // A resumed upload must go back to the configured WebDAV account.
        val account: WebDavAccount? = if (resume != null) {
            // When resuming, a missing account throws instead of falling back to Zotero storage.
            WebDavAccounts.forAccount(appContext, userId) ?: throw WebDavNotConfigured()
        } else {
            // A null result here sends the upload to Zotero storage below.
            WebDavAccounts.forUpload(appContext, userId, groupId)
        }
        return if (account != null) {
            createDocumentOnWebDav(
                account, filename, pdf, metadata, onItemCreated, onStage, onProgress,
                onAttachmentCreated, mtimeMs, resume, maxWaitMs,
            )
        } else {
            // This path ignores mtimeMs, resume and maxWaitMs.
            createDocument(
                filename, ZoteroFileTransfer.Payload.Staged(pdf), metadata, groupId,
                onItemCreated, onStage, onProgress, onAttachmentCreated,
            )
        }
    }

    @Throws(ZoteroDecodingException::class)
    private suspend fun createDocument(
        filename: String,
        pdf: ZoteroFileTransfer.Payload,
        metadata: PdfAddMetadata?,
        groupId: String?,
        onItemCreated: ((String) -> Unit)?,
        onStage: ((String) -> Unit)?,
        onProgress: ((Long, Long) -> Unit)?,
        onAttachmentCreated: ((String) -> Unit)?,
    ): CreatedItem {
        val meta = metadata ?: PdfAddMetadata()
        // A null, empty or whitespace-only title falls back to one derived from the filename.
        val title = meta.title?.trim()?.takeIf { it.isNotEmpty() } ?: titleFromFilename(filename)

        onStage?.invoke(PdfAddStage.CREATE_ITEM.wire)
        val parentKey = createParentItem(meta, title, groupId)
        // The parent key is reported before the attachment is created, so the caller has it even
        // if a later step throws.
        onItemCreated?.invoke(parentKey)

        onStage?.invoke(PdfAddStage.CREATE_ATTACHMENT.wire)
        // The attachment write needs parentKey, so the parent must exist first. An empty key list
        // throws.
        val attachmentKey = createItems(listOf(attachmentWrite(parentKey, filename)), groupId).firstOrNull()
            ?: throw ZoteroDecodingException("Attachment create returned no key")
        onAttachmentCreated?.invoke(attachmentKey)

        // The file goes to the attachment's "/file" endpoint only after both items exist.
        val storageRef = ZoteroFileTransfer.upload(
            transport,
            lib(groupId) + "/items/" + attachmentKey + "/file",
            filename,
            "application/pdf",
            pdf,
            null,
            onStage,
            onProgress,
        )

        // For example, [" Smith ", "", "Doe"] becomes ["Smith", "Doe"], joined as "Smith; Doe".
        val authors = meta.authorNames.map { it.trim() }.filter { it.isNotEmpty() }
        return CreatedItem(
            parentKey,
            title,
            authors.joinToString("; "),
            authors,
            meta.year,
            meta.doi,
            meta.arxiv,
            attachmentKey,
            storageRef,
            groupId,
        )
    }
}
