package com.bradania.zotero.reader

import android.content.Context
import android.net.Uri
import com.bradania.zotero.R
import com.bradania.zotero.filesync.LinkedFolderSaf
import com.bradania.zotero.filesync.WebDavHint
import com.bradania.zotero.library.FileSyncFacts
import com.bradania.zotero.library.FileSyncFix
import com.bradania.zotero.library.FileSyncNotices
import com.bradania.zotero.library.PaperFetch
import com.bradania.zotero.library.PdfAttachmentChoice
import com.bradania.zotero.library.PdfWhereaboutsRequest
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.reader.citation.CitationLibrary
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroErrorText

/**
 * Opens a paper cited in reading mode and decides which pane it goes to. Failures become sentences
 * with optional fixes and a whereabouts sheet.
 */
object CitedPaper {

    /**
     * What a fetch comes to. Every failure carries a sentence the user can read.
     */
    sealed class Fetch {
        /** The paper, fetched. */
        data class Ready(val paper: OpenPaper) : Fetch()

        /** The fetch was stopped. */
        data object Stopped : Fetch()

        /**
         * It did not arrive. [message] is the readable sentence. [sheet]
         * carries the structured situation when there is one; null otherwise.
         */
        data class Failed(
            val message: String,
            val fix: FileSyncFix? = null,
            val hint: Boolean = false,
            val alsoFix: FileSyncFix? = null,
            val sheet: PdfWhereaboutsRequest? = null,
        ) : Fetch() {
            /** The message alone, without fix, hint or sheet. */
            fun quiet() = copy(fix = null, hint = false, alsoFix = null, sheet = null)
        }
    }

    /** By id, from the citation library. */
    suspend fun fetch(context: Context, documentId: String): Fetch {
        // Only the application context is kept, so no Activity is held across the suspending
        // calls.
        val appContext = context.applicationContext
        val document = CitationLibrary.document(appContext, documentId)
            ?: return Fetch.Failed(appContext.getString(R.string.library_item_has_no_pdf))
        return fetch(appContext, document)
    }

    /**
     * By document, for a caller that already holds it. The caller owns
     * what the outcomes mean.
     */
    suspend fun fetch(context: Context, doc: ZoteroClient.RemoteDocument): Fetch {
        val appContext = context.applicationContext
        val client = ZoteroClient(appContext, AccountStore.activeId)
        // Shadows the caller's document with the attachment chosen here. The title, file facts and
        // the opened paper all come from this resolved one.
        val doc = PdfAttachmentChoice.resolve(appContext, client, doc)
        return when (val outcome = PaperFetch.fetch(client, appContext, doc)) {
            is PaperFetch.Outcome.Ready -> Fetch.Ready(paperOf(doc, outcome.fetched))
            PaperFetch.Outcome.Stopped -> Fetch.Stopped
            PaperFetch.Outcome.NoPdf -> {
                val text = appContext.getString(R.string.library_item_has_no_pdf)
                Fetch.Failed(
                    message = text,
                    sheet = PdfWhereaboutsRequest.of(outcome, null, null, doc.title, text),
                )
            }
            else -> {
                val facts = FileSyncFacts.of(appContext, client.userId, doc)
                val notice = FileSyncNotices.forOutcome(outcome, facts)
                if (notice != null) {
                    // Marks the WebDAV hint as shown only when this failure actually carries it.
                    if (notice.webDavHint) WebDavHint.shown()
                    val message = notice.sentence.text(appContext)
                    Fetch.Failed(
                        message = message,
                        fix = notice.fix,
                        hint = notice.webDavHint,
                        alsoFix = notice.alsoFix,
                        sheet = PdfWhereaboutsRequest.of(
                            outcome, facts, notice, doc.title, message,
                        ),
                    )
                } else {
                    // Only reached when no notice matched the outcome; the cast reads it as
                    // Failed.
                    val error = (outcome as PaperFetch.Outcome.Failed).error
                    // Logs only the error's class name, not its text.
                    DiagnosticLog.record("citation", "open · failed ${error::class.java.simpleName}")
                    Fetch.Failed(appContext.getString(R.string.library_open_failed, ZoteroErrorText.describe(appContext, error, client.userId)))
                }
            }
        }
    }

    /** Where a cited paper opens. */
    enum class Destination {
        /** Reading mode with room to split: the paper opens beside it. */
        BESIDE_READING,

        /** Room to split outside reading mode: the paper takes the right pane. */
        RIGHT_PANE,

        /** No room or no split: the paper opens in place. */
        IN_PLACE,
    }

    /** The user picked a folder: locate the document's file in it; null without an account or document. */
    suspend fun locate(context: Context, documentId: String, picked: Uri): LinkedFolderSaf.Located? {
        val appContext = context.applicationContext
        // Checked before loading documents, so no library read happens without an account.
        val userId = AccountStore.activeId ?: return null
        val documents = CitationLibrary.documents(appContext)
        val doc = documents.firstOrNull { it.id == documentId } ?: return null
        // Linked paths of the other documents, leaving out those sharing this one's file.
        val claimed = documents
            .filter { it.fileId != doc.fileId }.mapNotNull { it.linkedPath }
        // Documents that share this file are left out of the claimed paths. Otherwise this file's
        // own linked path would count as taken.
        return LinkedFolderSaf.locate(appContext, userId, doc, picked, claimed)
    }

    internal fun paperOf(doc: ZoteroClient.RemoteDocument, fetched: PdfDownloads.Fetched): OpenPaper =
        OpenPaper(
            file = fetched.file,
            documentId = doc.id,
            filehash = fetched.filehash,
            title = doc.title,
            authors = doc.authorNames,
            year = doc.year,
            doi = doc.doi,
        )

    /**
     * Where the paper goes: beside reading mode or in the right pane when
     * there is room to split, else in place.
     */
    fun destination(
        readingMode: Boolean,
        compactWidth: Boolean,
        canSplit: Boolean,
    ): Destination = when {
        // Compact width wins over everything. For example, reading mode with canSplit still opens
        // in place; wide, splittable reading mode opens beside.
        compactWidth -> Destination.IN_PLACE
        !canSplit -> Destination.IN_PLACE
        readingMode -> Destination.BESIDE_READING
        else -> Destination.RIGHT_PANE
    }
}
