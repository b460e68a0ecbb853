package com.bradania.zotero.library

import android.content.Context
import android.content.SharedPreferences

import androidx.core.content.edit

import com.bradania.zotero.filesync.FileSource
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient

import java.util.concurrent.CancellationException
import java.util.concurrent.ConcurrentHashMap

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Which of a paper's PDFs opens: a remembered pick per paper, and otherwise a PDF on this device
 * that carries notes when the current one has none.
 */
object PdfAttachmentChoice {
    const val PREFS = "pdf_attachment_choice"

    data class Option(val key: String, val title: String, val attachment: ZoteroClient.ItemResponse)

    /**
     * The document to open, and whether the remembered pick should be dropped because the listing
     * no longer has it.
     */
    data class Resolved(val doc: ZoteroClient.RemoteDocument, val forget: Boolean = false)

    /**
     * The file behind a document, as the catalog records it, for opening without the listing.
     * `md5` is the `filehash` recorded at download; the link metadata rides along only while the
     * entry is linked, so a picked stored file doesn't open with a linked one's path on it.
     *
     * Null when there's no catalog entry for [doc] or its file is not cached.
     */
    fun offlineAlternate(
        doc: ZoteroClient.RemoteDocument,
        entry: SyncCatalog.Entry?,
        cached: Boolean
    ): ZoteroClient.RemoteDocument? {
        /**
         * An entry recorded for another paper is ignored, so a shared file key can't attach a
         * foreign paper's file.
         */
        if (entry == null || !cached || entry.documentId != doc.id) return null
        val linked = entry.source == FileSource.LINKED
        return doc.copy(
            fileId = entry.fileId,
            filehash = entry.filehash.ifEmpty { null },
            linkMode = if (linked) "linked_file" else null,
            linkedPath = entry.linkedPath?.takeIf { linked },
            fileMtime = entry.mtime
        )
    }

    /**
     * Which file to show for `doc`, per `remembered`.
     *
     * `options` is the API listing; null means offline, and the catalog entry (`entry`) says which
     * file is on this device.
     */
    fun opensWith(
        doc: ZoteroClient.RemoteDocument,
        remembered: String?,
        options: List<Option>?,
        entry: SyncCatalog.Entry?,
    ): ZoteroClient.RemoteDocument {
        if (remembered == null || remembered == doc.fileId) return doc
        if (options != null) return resolved(doc, remembered, options).doc
        // Offline, without a cached listing, the catalog entry is taken as present; this overload
        // does no file check.
        return offlineAlternate(doc, entry, cached = true) ?: doc
    }

    /** The picker gets an entry point only when the paper has at least two PDFs. */
    fun entryShown(options: List<Option>?): Boolean =
        options != null && options.size >= 2

    /**
     * Does `doc` get an auto-resolving open at all.
     *
     * A document without a file needs no resolution. A standalone PDF has no parent, so there is
     * no paper to hold options.
     */
    fun canHaveOthers(doc: ZoteroClient.RemoteDocument): Boolean =
        doc.fileId != null && !doc.isStandalonePdf

    /**
     * Does the paper have another PDF to open instead of `fileId`, whatever `doc` displays: true
     * when the document is a paper whose file is a separate attachment.
     */
    fun canHaveOthers(documentId: String?, fileId: String?): Boolean =
        documentId != null && fileId != null && documentId != fileId

    /**
     * [doc] with one of its paper's other files slotted in: the parent's key stays, the file
     * behind it changes, and the storage facts ride along so a linked PDF can still be told from a
     * stored one.
     */
    fun alternate(doc: ZoteroClient.RemoteDocument, attachment: ZoteroClient.ItemResponse) =
        doc.copy(
            fileId = attachment.key,
            filehash = attachment.md5,
            fileName = attachment.filename,
            linkMode = attachment.linkMode,
            linkedPath = attachment.path?.takeIf { attachment.isLinkedPdf },
            fileMtime = attachment.mtime,
            inZfs = attachment.hasEnclosure
        )

    /**
     * Which file opens for `doc`, given the listing of the paper's PDFs. A remembered pick that is
     * missing from the listing is to be forgotten.
     */
    fun resolved(
        doc: ZoteroClient.RemoteDocument,
        remembered: String?,
        options: List<Option>?,
    ): Resolved {
        // No listing means no verdict, so the pick is kept rather than forgotten.
        if (remembered == null || remembered == doc.fileId || options == null) return Resolved(doc)
        val picked = options.firstOrNull { it.key == remembered }
        if (picked == null) return Resolved(doc, forget = true)
        return Resolved(alternate(doc, picked.attachment))
    }

    internal fun store(context: Context, client: ZoteroClient) =
        Store(context, userId = client.userId)

    /** Remembers the pick for the paper and records the feature use. */
    fun chosen(context: Context, client: ZoteroClient, documentId: String, attachmentKey: String, via: Analytics.Via, surface: Analytics.Surface) {
        store(context, client).set(documentId, attachmentKey)
        Analytics.featureUsed(Analytics.Feature.PDF_SWITCH, via, surface)
    }

    /**
     * Keyed by account and library so groups don't share listings; a null groupId leaves an empty
     * middle segment, e.g. user "42", personal library, paper "ABCD" gives "42//ABCD".
     */
    private fun cacheKey(client: ZoteroClient, groupId: String?, documentId: String) =
        "${client.userId}/${groupId.orEmpty()}/$documentId"

    /** The paper's PDFs as already loaded, without asking the network. */
    fun cached(client: ZoteroClient, groupId: String?, documentId: String): List<Option>? =
        cache[cacheKey(client, groupId, documentId)]

    /** One children call per paper until the cache is cleared, across every caller that asks. */
    suspend fun load(client: ZoteroClient, groupId: String?, documentId: String): List<Option> {
        // Check then put is not atomic: two callers racing on an uncached paper may each fetch,
        // and the later result overwrites the earlier one.
        cache[cacheKey(client, groupId, documentId)]?.let { return it }
        return options(client.childItems(documentId, "attachment", groupId))
            .also { cache[cacheKey(client, groupId, documentId)] = it }
    }

    private val cache = ConcurrentHashMap<String, List<Option>>()

    /**
     * Clears listings for every account and library at once.
     */
    fun clearCache() = cache.clear()

    /**
     * Opening without waiting on the network: the remembered pick, resolved against the cached
     * listing or else whatever the catalog says is on this device.
     */
    fun opensWith(context: Context, client: ZoteroClient, doc: ZoteroClient.RemoteDocument, groupId: String? = doc.groupId): ZoteroClient.RemoteDocument {
        if (!canHaveOthers(doc)) return doc
        val remembered = store(context, client).get(doc.id) ?: return doc
        // Skips the catalog lookup when the pick is already the file shown.
        if (remembered == doc.fileId) return doc
        return opensWith(doc, remembered, cached(client, groupId, doc.id), SyncCatalog(context, client.userId).entry(remembered))
    }

    /**
     * Is there something for [resolve] to answer before its open can be trusted: a remembered pick
     * other than the current file, or, with no pick, other PDFs of the paper on this device.
     */
    fun needsResolving(context: Context, client: ZoteroClient, doc: ZoteroClient.RemoteDocument, groupId: String? = doc.groupId): Boolean {
        if (!canHaveOthers(doc)) return false
        val remembered = store(context, client).get(doc.id)
        // With no pick this only says other cached PDFs exist; resolve may still keep the current
        // file if none of them has notes.
        return if (remembered == null) otherPdfsHere(context, client, doc, groupId).isNotEmpty()
               else remembered != doc.fileId
    }

    /**
     * The file to open for `doc`. With no pick yet, a noted other PDF on this device is remembered
     * as the pick; when the listing can't be loaded, the catalog decides.
     */
    suspend fun resolve(context: Context, client: ZoteroClient, doc: ZoteroClient.RemoteDocument, groupId: String? = doc.groupId): ZoteroClient.RemoteDocument {
        if (!canHaveOthers(doc)) return doc
        val choices = store(context, client)
        val remembered = choices.get(doc.id)
            ?: keepNotedOther(context, client, doc, groupId, choices)
            ?: return doc
        if (remembered == doc.fileId) return doc
        val options = try {
            load(client, groupId, doc.id)
        } catch (e: CancellationException) {
            throw e
        } catch (e: Exception) {
            // Any failure to list the paper's children, network or otherwise, counts as offline
            // and never forgets the pick.
            null
        } ?: return offlineAlternate(doc, SyncCatalog(context, client.userId).entry(remembered), client.cachedFilePath(remembered).exists()) ?: doc
        val resolved = resolved(doc, remembered, options)
        // Forgetting is driven only by a listing that loaded and lacks the pick, so the next open
        // goes back to automatic choice.
        if (resolved.forget) choices.forget(doc.id)
        return resolved.doc
    }

    /**
     * The paper's other PDFs on this device: the files the catalog has recorded for the paper,
     * other than the current one, whose cached copy exists.
     */
    internal fun otherPdfsHere(context: Context, client: ZoteroClient, doc: ZoteroClient.RemoteDocument, groupId: String?): List<String> {
        val current = doc.fileId
        return SyncCatalog(context, client.userId).fileIdsOfPaper(doc.id, groupId)
            .filter { it != current && client.cachedFilePath(it).isFile }
    }

    /**
     * Another PDF on this device to switch to, chosen by [PdfNotesOnDevice.noted]. A reader sitting
     * on a PDF that has notes is left alone.
     */
    internal fun notedOther(context: Context, client: ZoteroClient, doc: ZoteroClient.RemoteDocument, groupId: String?): String? {
        val current = doc.fileId ?: return null
        val others = otherPdfsHere(context, client, doc, groupId)
        if (others.isEmpty()) return null
        // The current file is inspected only after other cached PDFs are found, so papers with one
        // PDF skip the file read.
        val currentPresence = PdfNotesOnDevice.presence(client.cachedFilePath(current))
        // Any presence other than None, including an undetermined one, keeps the reader on the
        // current PDF.
        if (currentPresence != PdfNotesOnDevice.Presence.None) return null
        // currentPresence is always None by this point.
        return PdfNotesOnDevice.noted(currentPresence, others.map { fileId ->
            fileId to PdfNotesOnDevice.presence(client.cachedFilePath(fileId))
        })
    }

    private suspend fun keepNotedOther(context: Context, client: ZoteroClient, doc: ZoteroClient.RemoteDocument, groupId: String?, store: Store): String? {
        // Reading the cached PDFs for notes touches disk, so it runs on the IO dispatcher.
        val others = withContext(Dispatchers.IO) { notedOther(context, client, doc, groupId) } ?: return null
        // Persisting the switch makes later opens take the remembered-pick path instead of
        // rescanning for notes.
        store.set(doc.id, others)
        DiagnosticLog.record("pdf-choice", "kept · the PDF with notes paper=${doc.id} ${doc.fileId} → $others")
        return others
    }

    /** Remembered picks, one preferences file per account, keyed by document id. */
    class Store(private val prefs: SharedPreferences) {
        /**
         * The application context is used so the store keeps no reference to an Activity; one file
         * per account via AccountStore.prefsName.
         */
        constructor(context: Context, userId: String) : this(
            context.applicationContext.getSharedPreferences(
                AccountStore.prefsName(PREFS, userId), Context.MODE_PRIVATE
            )
        )

        /**
         * A blank or whitespace-only stored value reads as no pick.
         */
        fun get(documentId: String) = prefs.getString(documentId, null)?.trim()?.ifEmpty { null }
        fun set(documentId: String, attachmentKey: String) =
            prefs.edit { putString(documentId, attachmentKey) }

        fun forget(documentId: String) = prefs.edit { remove(documentId) }
    }

    fun options(children: List<ZoteroClient.ItemResponse>): List<Option> =
        ZoteroClient.pdfAttachments(children).map { Option(it.key, titleOf(it), it) }

    /** The attachment's title, then its filename, then the linked path's file name, then its key. */
    internal fun titleOf(attachment: ZoteroClient.ItemResponse): String =
        attachment.data.optString("title").trim().ifEmpty { null }
            ?: attachment.filename
            ?: ZoteroClient.linkedFileName(attachment.path)
            ?: attachment.key
}
