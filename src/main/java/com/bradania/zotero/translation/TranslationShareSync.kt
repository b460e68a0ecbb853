package com.bradania.zotero.translation

import android.content.Context
import android.util.Log
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.pdf.PdfContentHash
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroQuotaException
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.launch

/**
 * Trades finished translations between devices signed in to the same Zotero account,
 * through one share file per paper (see [TranslationShareFile]). Other devices' work is
 * fetched when a paper opens, and this device's work is sent back when it closes.
 */
object TranslationShareSync {

    /** Where a paper's shared work lives: its attachment and, when it has one, the parent item. */
    data class PaperIdentity(
        val attachmentKey: String,
        /** Null when the attachment has no separate parent item. */
        val parentItemKey: String?,
        /** This copy's SHA-1, or empty when not yet known. */
        val contentSha1: String = "",
    )

    /** Everything this device finished for a document, ready to write back. */
    data class Parting(
        val units: List<ReadingTranslationUnit>,
        /** unit id → the text this device finished with. */
        val finished: Map<String, String>,
        /** Unit ids left out of the share. */
        val cut: Set<String>,
        /** unit id → where its text came from. */
        val origins: Map<String, TranslationShareAdoption.Origin>,
        val glossary: String?,
        val language: String,
        /** Which engine produced the text. */
        val modelID: String,
        val at: String,
    )

    /** This device's entries for the share, the combined file to write, and whether it differs from what was fetched. */
    class GivenBack(
        val entries: Map<String, TranslationShareAdoption.SharedEntry>,
        val combined: ByteArray?,
        val changed: Boolean,
    )

    /** The current target language code. */
    val targetLanguage: String get() = TranslationTarget.current.code

    /**
     * Folds what this device finished into the fetched share. [changed] is true when
     * there is something to write and it differs from the fetched share in entries or glossary.
     */
    fun givenBack(
        parting: Parting,
        fetched: ByteArray?,
        identity: PaperIdentity,
        keyOf: (String) -> String,
        merge: (ByteArray, ByteArray) -> ByteArray?,
    ): GivenBack {
        val previous = fetched?.let(TranslationShareFile::entriesOf).orEmpty()
        val entries = linkedMapOf<String, TranslationShareAdoption.SharedEntry>()
        for (unit in parting.units) {
            val source = parting.finished[unit.id] ?: continue
            // Cut units stay out of the share even when finished.
            if (unit.id in parting.cut) continue
            // Units are keyed by their text, so two units with the same text share one key. The
            // later one's entry replaces the earlier one's.
            val key = keyOf(unit.text)
            TranslationShareAdoption.entryToPush(
                source,
                previous[key],
                parting.origins[unit.id],
                parting.modelID,
                parting.at,
            )?.let { entries[key] = it }
        }
        // The fetched share's glossary, when there is one, is kept over this device's.
        val fetchedGlossary = fetched?.let(TranslationShareFile::glossaryOf)
        // Null when no unit gave an entry. Entries are sorted by key, so the same work always
        // builds the same share.
        val this_share = if (entries.isEmpty()) null else TranslationShareFile.share(
            identity.attachmentKey,
            identity.contentSha1,
            parting.language,
            parting.at,
            entries.toSortedMap(),
            fetchedGlossary ?: parting.glossary,
        )
        // A failed merge, which returns null, keeps the fetched bytes as they are. Its entries and
        // glossary then equal what was fetched, so changed comes out false and nothing is pushed.
        val combined = when {
            fetched != null && this_share != null -> merge(fetched, this_share) ?: fetched
            // With nothing fetched, the new share still goes through the merge on its own.
            fetched == null -> this_share?.let { merge(it, it) ?: it }
            else -> fetched
        }
        // With nothing fetched, any combined file counts as changed. Otherwise the entries or the
        // glossary must differ from the fetched ones.
        val changed = combined != null && (fetched == null ||
            TranslationShareFile.entriesOf(combined) != previous ||
            TranslationShareFile.glossaryOf(combined) != fetchedGlossary)
        return GivenBack(entries, combined, changed)
    }

    /** Where this paper's shared work lives, or null when none of it may be read or written. */
    fun identity(context: Context, fileId: String): PaperIdentity? {
        if (TranslationTarget.translating == null) return null   // translation off
        if (AccountStore.activeId == null) return null           // not signed in
        // A failing catalog read is treated like a paper that is not in it.
        val item = runCatching {
            SyncCatalog(context).entries().firstOrNull { it.fileId == fileId }
        }.getOrNull() ?: return null
        // Only papers in the personal library are shared.
        if (item.groupId != null) return null
        if (item.fileId.isBlank()) return null
        // The document id names the parent item only when it differs from the attachment.
        val parent = item.documentId.takeIf { it.isNotBlank() && it != item.fileId }
        return PaperIdentity(item.fileId, parent)
    }

    /** This copy's SHA-1, or "" when it can't be read. */
    suspend fun contentSha1(context: Context, identity: PaperIdentity): String {
        // Falls back to the given context when it has no application context.
        val app = context.applicationContext ?: context
        return runCatching {
            val client = ZoteroClient(app, AccountStore.activeId)
            PdfContentHash.sha1(client.cachedFilePath(identity.attachmentKey))
        }.getOrDefault("")
    }

    /**
     * Keeps letters and digits, takes the first 12 and lowercases them, so "AB-12:cd" becomes
     * "ab12cd".
     */
    private fun deviceTag(context: Context): String =
        TranslationHostProtocol.deviceId(context).filter { it.isLetterOrDigit() }.take(12).lowercase()

    /** A client for the active account. */
    private fun client(context: Context): ZoteroClient = ZoteroClient(context, AccountStore.activeId)

    /** The exchange, built once so its fetch records and closing queue outlive a single reading screen. */
    private var cachedExchange: Exchange? = null

    /**
     * Built once under the object's lock. The application context from the first call serves every
     * later call.
     */
    private fun exchange(context: Context): Exchange = synchronized(TranslationShareSync) {
        cachedExchange ?: run {
            val app = context.applicationContext ?: context
            Exchange(
                transport = { identity, language ->
                    if (AccountStore.activeId == null) null
                    else Transport.zotero(client(app), identity, language)
                },
                savesToLibrary = { AppPrefs.translationShareUploadConsent == true },
                requestsTheRest = true,
                deviceTag = { deviceTag(app) },
                contentSha1Of = { identity ->
                    runCatching {
                        PdfContentHash.sha1(client(app).cachedFilePath(identity.attachmentKey))
                    }.getOrDefault("")
                },
            ).also { cachedExchange = it }
        }
    }

    /** Runs on open: fetches other devices' work for the paper. */
    fun paperOpened(
        context: Context,
        identity: PaperIdentity,
        state: ReadingTranslationState,
        session: ReadingTranslationSession,
        documentKey: String,
        scope: CoroutineScope,
    ) {
        exchange(context).opened(identity, state, session, documentKey)
    }

    /** Runs on close: sends this device's work back, one close at a time per paper. */
    fun paperClosed(
        context: Context,
        identity: PaperIdentity,
        state: ReadingTranslationState,
        session: ReadingTranslationSession,
        modelID: String,
        scope: CoroutineScope,
    ) {
        exchange(context).closed(identity, state, session, modelID, targetLanguage)
    }

    const val TAG = "BradaniaTranslate"

    /** How long after a fetch the same paper and language are not fetched again: 10 minutes. */
    const val REFETCH_MS = 600_000L

    /** The road a paper's share travels. */
    interface Transport {
        suspend fun fetchShare(): ZoteroTranslationTransport.RemoteShare
        suspend fun pushRequests(deviceTag: String, requests: ByteArray?, wants: List<String>)
        suspend fun pushShare(file: ByteArray, existing: List<ZoteroTranslationTransport.Candidate>)

        companion object {
            fun zotero(road: ZoteroTranslationTransport): Transport = object : Transport {
                override suspend fun fetchShare(): ZoteroTranslationTransport.RemoteShare = road.fetchShare()
                override suspend fun pushShare(file: ByteArray, existing: List<ZoteroTranslationTransport.Candidate>) =
                    road.pushShare(file, existing)
                override suspend fun pushRequests(deviceTag: String, requests: ByteArray?, wants: List<String>) =
                    road.pushRequests(deviceTag, requests, wants)
            }

            fun zotero(client: ZoteroClient, identity: PaperIdentity, language: String): Transport =
                zotero(ZoteroTranslationTransport(client, identity.attachmentKey, identity.parentItemKey, language))
        }
    }

    /**
     * Fetches a paper's share on open and writes this device's work back on close.
     * With `requestsTheRest` the close also sends the units this device still wants
     * and rings the doorbell for them.
     */
    class Exchange(
        private val transport: (PaperIdentity, String) -> Transport?,
        private val savesToLibrary: () -> Boolean,
        private val requestsTheRest: Boolean,
        /** This device's name in the request file. */
        private val deviceTag: () -> String = { "" },
        private val keyOf: (String) -> String = BradaniaCore::translationKey,
        private val merge: (ByteArray, ByteArray) -> ByteArray? = { a, b -> BradaniaCore.translationShareMerge(a, b) },
        private val now: () -> Long = System::currentTimeMillis,
        private val scope: CoroutineScope = CoroutineScope(SupervisorJob() + Dispatchers.IO),
        private val ring: (Doorbell.Ring) -> Boolean = Doorbell::ringIfAllowed,
        /** True while writes to Zotero are paused. */
        private val writesPaused: () -> Boolean = { false },
        /** Called when Zotero refuses a write for lack of storage. */
        private val storageFull: () -> Unit = {},
        private val saved: () -> Unit = {},
        private val contentSha1Of: suspend (PaperIdentity) -> String = { it.contentSha1 },
    ) {
        private val lock = Any()
        private val fetchedAt = HashMap<String, Long>()
        private val inFlight = HashSet<String>()
        private val closing = HashMap<String, Closing>()
        /** Per paper and language: the units the requests were last sent for. */
        private val pushedWants = HashMap<String, List<String>>()

        /** The copy and language a session is bound to. */
        data class Bound(val contentSha1: String?, val language: String)

        // A session with no binding has a null hash, which never counts as a mismatch.
        fun boundOf(session: ReadingTranslationSession) =
            Bound(session.binding?.contentSha1, session.target.code)

        fun opened(
            identity: PaperIdentity,
            state: ReadingTranslationState,
            session: ReadingTranslationSession,
            documentKey: String,
        ): Job? {
            val bound = boundOf(session)
            // A session bound to another copy of the PDF takes nothing from this one.
            if (mismatched(bound, identity)) return null
            if (!session.sharesWork) return null
            val transport = transport(identity, bound.language) ?: return null
            val key = slot(identity.attachmentKey, bound.language)
            synchronized(lock) {
                val last = fetchedAt[key]
                // With REFETCH_MS at 600_000, a fetch at t blocks another until t + 600_000. The
                // stamp is set when the fetch starts, so a failed fetch also waits out the window.
                if (last != null && now() - last < TranslationShareSync.REFETCH_MS) return null
                // Only one fetch runs per paper and language at a time.
                if (!inFlight.add(key)) return null
                fetchedAt[key] = now()
            }
            return scope.launch {
                try {
                    val share = transport.fetchShare()
                    // The fetched share is applied as complete, and null when nothing was fetched.
                    state.setShare(share.merged, bound.contentSha1, complete = true)
                    // The share's glossary is taken up, so the session builds none of its own.
                    session.adoptSharedGlossary(share.merged?.let(TranslationShareFile::glossaryOf), documentKey)
                    // A blank document key skips the rebind.
                    documentKey.takeIf(String::isNotEmpty)?.let { DocumentRebinder.requestApply(it) }
                    Log.i(TAG, "share fetch: applied=${share.merged != null}")
                } catch (error: Exception) {
                    // Cancellation is rethrown so a cancelled scope stops the job instead of being
                    // logged as a failed fetch.
                    if (error is CancellationException) throw error
                    state.setShareFetchFailure(error)
                    Log.w(TAG, "share fetch failed: ${error.message}")
                }
                synchronized(lock) {
                    inFlight.remove(key)
                }
            }
        }

        /**
         * A close arriving while another runs for the same paper and language is queued,
         * replacing any close queued before it.
         */
        fun closed(
            identity: PaperIdentity,
            state: ReadingTranslationState,
            session: ReadingTranslationSession,
            modelID: String,
            readerLanguage: String,
        ): Job? {
            if (!savesToLibrary()) return null
            if (writesPaused()) {
                Log.i(TAG, "share close skipped: Zotero storage was full")
                return null
            }
            // Only work in the reader's current language is sent.
            val language = session.target.code
            // A close sent after the reader switched languages is dropped.
            if (language != readerLanguage) return null
            // Work done against another copy of the PDF is not written to this one's share.
            if (mismatched(boundOf(session), identity)) return null
            if (!session.sharesWork) return null

            val units = state.units
            if (units.isEmpty()) return null
            val transport = transport(identity, language) ?: return null
            // The snapshot is taken here on the caller's thread, before the job runs, so edits to
            // state after the close do not reach this upload.
            val parting = Parting(
                units,
                state.snapshotForShare(),
                state.cutForShare(),
                state.originsForShare(),
                session.glossaryForShare(),
                language, modelID,
                TranslationShareFile.timestamp(now()),
            )
            val upload = CloseWork(identity, parting, transport)
            val key = slot(identity.attachmentKey, language)
            synchronized(lock) {
                val running = closing[key]
                if (running == null) {
                    // Started lazily, so its entry in closing is stored before the body can run.
                    // The loop and the final removal both look that entry up by key under the
                    // lock.
                    val job = scope.launch(start = CoroutineStart.LAZY) {
                        var work: CloseWork? = upload
                        while (work != null) {
                            try {
                                close(work, key)
                            } catch (error: Exception) {
                                if (error is CancellationException) throw error
                                Log.w(TAG, "share close failed: ${error.message}")
                            }
                            work = synchronized(lock) {
                                val again = closing[key]
                                val next = again?.next
                                again?.next = null
                                if (next == null) closing.remove(key)
                                next
                            }
                        }
                        synchronized(lock) {
                            if (closing[key]?.job === coroutineContext[Job]) closing.remove(key)
                        }
                    }
                    closing[key] = Closing(job, null)
                    job.start()
                    return job
                }
                // A close for a paper and language already closing only replaces the queued work
                // and joins the running job. With closes A, B and C arriving while A runs, A then
                // C are sent and B is dropped.
                running.next = upload
                return running.job
            }
        }

        private suspend fun close(work: CloseWork, key: String) {
            val parting = work.parting
            val transport = work.transport
            // Consent or a pause can change during network calls, so saving is checked again
            // before each step.
            if (!stillSaves("its fetch")) return
            val share = transport.fetchShare()
            if (!stillSaves("the share")) return
            // The share is stamped with the copy's hash, so work one out when the identity has none.
            val hashed = if (work.identity.contentSha1.isNotEmpty()) work.identity
                else work.identity.copy(contentSha1 = contentSha1Of(work.identity))
            val given = TranslationShareSync.givenBack(parting, share.merged, hashed, keyOf, merge)
            val combined = given.combined
            if (given.changed && combined != null) {
                // A storage refusal ends the close here, so the requests and the doorbell are not
                // sent either.
                if (!pushed("the share") { transport.pushShare(combined, share.items) }) return
            }
            if (!requestsTheRest) {
                Log.i(TAG, "share close: pushed=${given.changed} gave=${given.entries.size}")
                return
            }
            // The units this device still has to get from another one.
            val remote = share.merged?.let(TranslationShareFile::entriesOf).orEmpty()
            val wants = TranslationShareAdoption.wants(remote, parting.units, parting.finished, given.entries.keys, keyOf)
            // The same requests are not sent twice in a row.
            if (synchronized(lock) { pushedWants[key] } == wants) return
            if (!stillSaves("the requests")) return
            // With no wants, null goes in place of a requests file.
            val requests = if (wants.isEmpty()) null else TranslationShareFile.requests(
                hashed.attachmentKey, hashed.contentSha1, parting.language, parting.at, wants,
            )
            if (!pushed("the requests") { transport.pushRequests(deviceTag(), requests, wants) }) return
            // Recorded only after a successful push, so a refused push is retried on the next
            // close.
            synchronized(lock) { pushedWants[key] = wants }
            // The doorbell rings only after the requests were saved.
            if (wants.isNotEmpty() && stillSaves("the doorbell") &&
                ring(Doorbell.Ring(hashed.attachmentKey, parting.language, wants.size))
            ) {
                Log.i(TAG, "doorbell: rang for ${wants.size} units")
            }
            Log.i(TAG, "share close: pushed=${given.changed} gave=${given.entries.size} wants=${wants.size}")
        }

        /** Runs one write to Zotero; false when Zotero refused it for lack of storage. */
        private suspend fun pushed(label: String, upload: suspend () -> Unit): Boolean {
            // Only a quota refusal is caught here. Other errors reach the close loop, which logs
            // them and moves on to the next queued close. saved() is not called for them.
            try {
                upload()
            } catch (error: ZoteroQuotaException) {
                Log.w(TAG, "share close: Zotero storage is full; $label not saved")
                storageFull()
                return false
            }
            saved()
            return true
        }

        /** Whether saving is still on before the next step of a close. */
        private fun stillSaves(next: String): Boolean {
            if (savesToLibrary() && !writesPaused()) return true
            Log.i(TAG, "share close stopped before $next: saving was turned off")
            return false
        }

        // For example "K1|de". fetchedAt, inFlight, closing and pushedWants are all keyed this
        // way.
        private fun slot(attachmentKey: String, language: String) = "$attachmentKey|$language"

        // Only two known, differing hashes count as a mismatch. An unknown hash on either side
        // does not.
        private fun mismatched(bound: Bound, identity: PaperIdentity): Boolean =
            bound.contentSha1 != null && identity.contentSha1.isNotEmpty() &&
                bound.contentSha1 != identity.contentSha1

        private class CloseWork(val identity: PaperIdentity, val parting: Parting, val transport: Transport)
        private class Closing(val job: Job, var next: CloseWork?)
    }
}
