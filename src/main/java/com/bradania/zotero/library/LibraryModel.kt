/*
 * Holds the library screen's Compose state for one account and drives its catalog refresh. load
 * restores the snapshot saved for the current scope, then asks the client for documents, folders,
 * trash and groups, and saves the result as a new snapshot. Each async result captures
 * catalogGeneration and scopeKey before it suspends, and mayApply drops it if the scope,
 * generation, account or coroutine scope has changed since. The document list shown is derived on
 * every read from the query, tags, view, status and folder filters. The local-mutation helpers
 * change the in-memory catalog directly, without waiting for a refresh.
 */
package com.bradania.zotero.library

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableIntStateOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.R
import com.bradania.zotero.ai.PaperCardShelf
import com.bradania.zotero.ai.PaperCardSidecar
import com.bradania.zotero.ai.PaperCardTable
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.ReviewPrompt
import com.bradania.zotero.cite.CitationCopy
import com.bradania.zotero.export.BatchPaper
import com.bradania.zotero.export.NotesFolderBackfill
import com.bradania.zotero.export.NotesFolderSync
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.observability.Observability
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.sync.SyncFailureKind
import com.bradania.zotero.ui.PaperBatchKind
import com.bradania.zotero.util.nowIso
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroAnnotationMirror
import com.bradania.zotero.zotero.ZoteroAnnotationSource
import com.bradania.zotero.zotero.ZoteroAnnotationStore
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroErrorText
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The words for a failed refresh: which kind of sentence, and what (if anything) names the failure. */
internal fun libraryFailureWords(line: LibraryRefreshFailure.Line): LibraryFailureWords = when (line) {
    // The cached list stays on screen, so this string needs no argument.
    LibraryRefreshFailure.Line.UNREACHABLE_CACHED ->
        LibraryFailureWords(R.string.library_unreachable_cached, LibraryFailureWords.Fill.NONE)
    // This case shares its string with FAILED_EMPTY, but fills it with the network sentence
    // instead of an error description; runFetch resolves the fill.
    LibraryRefreshFailure.Line.UNREACHABLE_EMPTY ->
        LibraryFailureWords(R.string.library_list_failed, LibraryFailureWords.Fill.UNREACHABLE_SENTENCE)
    // The failure is named through report, which formats the error with ZoteroErrorText.
    LibraryRefreshFailure.Line.FAILED_CACHED ->
        LibraryFailureWords(R.string.library_sync_failed_cached, LibraryFailureWords.Fill.ERROR_DESCRIPTION)
    LibraryRefreshFailure.Line.FAILED_EMPTY ->
        LibraryFailureWords(R.string.library_list_failed, LibraryFailureWords.Fill.ERROR_DESCRIPTION)
}

/** How this trigger is reported to [Analytics]. */
internal val CatalogSyncTrigger.analytics: Analytics.SyncTrigger get() = when (this) {
    CatalogSyncTrigger.USER -> Analytics.SyncTrigger.MANUAL
    CatalogSyncTrigger.LAUNCH -> Analytics.SyncTrigger.OPEN
    CatalogSyncTrigger.AUTOMATIC -> Analytics.SyncTrigger.BACKGROUND
}

/**
 * Reads the library's Zotero annotations into [store], off the main thread.
 *
 * Returns false when the read fails; the failure's type is logged. Cancellation is passed on.
 */
internal suspend fun readZoteroAnnotations(
    client: ZoteroClient,
    groupId: String?,
    store: ZoteroAnnotationStore,
): Boolean = try {
    // The mirror refresh runs on the IO dispatcher, and its Boolean result is returned unchanged.
    withContext(Dispatchers.IO) {
        ZoteroAnnotationMirror.refresh(
            ZoteroAnnotationSource.of(client),
            ZoteroAnnotationMirror.libraryKey(groupId),
            groupId,
            store,
        )
    }
} catch (failure: CancellationException) {
    // This must come before the Exception catch, because CancellationException is itself an
    // Exception and would otherwise turn a cancelled read into a plain false.
    throw failure
} catch (failure: Exception) {
    // Only the exception's class name is logged, never its message.
    DiagnosticLog.record("index", "zotero annotations read failed: ${failure.javaClass.simpleName}")
    false
}

/**
 * Library screen state and actions. PDF transfer, PDF import, archiving and organizing
 * live in [LibraryPdfTransfer], [LibraryPdfAdd], [LibraryArchive] and [LibraryOrganize].
 */
@Suppress("TooManyFunctions", "LargeClass")
class LibraryModel(
    internal val client: ZoteroClient,
    internal val appContext: Context,
    internal val scope: CoroutineScope,
) {
    /**
     * Every change replaces the whole list rather than editing it in place, so the identity-keyed
     * caches below can compare with ===. Fetched rows whose id is in the fetched trash are left
     * out.
     */
    var documents by mutableStateOf<List<ZoteroClient.RemoteDocument>>(emptyList())
        private set
    var folders by mutableStateOf<List<ZoteroClient.RemoteFolder>>(emptyList())
        private set
    var groups by mutableStateOf<List<ZoteroClient.RemoteGroup>>(emptyList())
        private set
    /**
     * Null means the personal library; groupId and scopeKey both derive from this field.
     */
    var scopeGroup by mutableStateOf<ZoteroClient.RemoteGroup?>(null)
        private set

    /**
     * Becomes true only when a fetch starts with no documents to show. It is reset at the end of
     * the fetch or by cancelCatalogRefresh.
     */
    var busy by mutableStateOf(false)
        private set

    var themesOpen by mutableStateOf(false)

    var syncDetailsOpen by mutableStateOf(false)

    /** The account this model was created for; async results are applied only while it
     *  is still the active one. */
    internal val ownerId: String = client.userId

    /**
     * The WebDAV helper is bound to ownerId; webDavReady and webDavNoticeDismissed just read
     * through to it.
     */
    private val webDav = WebDavLibraryNotice.Here(appContext, ownerId, scope)

    /** Memoizes [webDavOnlyFacts] across recompositions. */
    private val webDavFactsMemo = WebDavLibraryNotice.FactsMemo<List<ZoteroClient.RemoteDocument>>()

    val webDavReady: Boolean
        get() = webDav.ready

    val webDavNoticeDismissed: Boolean
        get() = webDav.dismissed

    val webDavOnlyFacts: WebDavLibraryNotice.Facts
        get() = webDavFactsMemo.of(documents, groupId, documents)

    fun dismissWebDavNotice() {
        webDav.dismiss()
    }

    /**
     * The full strip, which may carry a fix, a retry or a document. status is a text-only view of
     * it.
     */
    internal var statusLine by mutableStateOf<StatusLine?>(null)

    /**
     * Setting status wraps the text in a bare StatusLine, dropping any fix or retry the current
     * line had; null clears the strip.
     */
    var status: String?
        get() = statusLine?.text
        internal set(value) {
            statusLine = if (value != null) StatusLine(value) else null
        }

    /**
     * Snapshots are stored per user id, and within that per scopeKey.
     */
    private val catalogStore = LibraryCatalogStore(appContext, client.userId)

    /** ISO timestamp of the last completed catalog refresh. */
    var lastSyncedIso by mutableStateOf<String?>(null)
        private set

    /** Phase of the running catalog refresh, or null when idle. */
    var syncProgress by mutableStateOf<SyncProgress?>(null)
        private set

    /**
     * Told the sync start time in both load and runFetch, before it is asked to run a quiet check.
     */
    private val changeCheck = LibraryChangeCheck()

    /** Bumped after each local read/star mutation so derived filter models recompute. */
    private var readingStateRevision by mutableIntStateOf(0)
    /**
     * Mirrors ReadingStateStore's starred set. It is reloaded by refreshReadingState and edited
     * one id at a time by noteStarred.
     */
    var starredIds by mutableStateOf<Set<String>>(emptySet())
        private set

    var query by mutableStateOf("")
    var sort by mutableStateOf(LibrarySort.TITLE)
    var view by mutableStateOf(LibraryView.ALL)
        /**
         * Changed only through selectView and selectFolder, so the folder and selection resets
         * always happen with it.
         */
        private set
    var selectedTags by mutableStateOf<Set<String>>(emptySet())
    var statusFilter by mutableStateOf(ReadingStatusFilter.ALL)
    var trashedDocuments by mutableStateOf<List<ZoteroClient.RemoteDocument>>(emptyList())
        private set

    /**
     * Null means memberships are unknown. After a restore or fetch, withEveryFolder gives every
     * listed folder an entry.
     */
    var folderMemberships by mutableStateOf<Map<String, Set<String>>?>(null)
        private set
    /**
     * runFetch clears this when the selected folder is no longer in the fetched folder list.
     */
    var selectedFolder by mutableStateOf<ZoteroClient.RemoteFolder?>(null)
        private set

    var selectedIds by mutableStateOf<Set<String>>(emptySet())
        private set
    var selectionMode by mutableStateOf(false)
        private set

    /**
     * These helpers receive the model while it is still being constructed; properties declared
     * below this line are not yet initialized while their constructors run.
     */
    val archive = LibraryArchive(this)

    /** The paper the card sheet is describing, or null. */
    var paperCardFor by mutableStateOf<PaperCardSidecar.Paper?>(null)

    /** The batch the describing sheet is working through, or null. */
    var paperBatchDialog by mutableStateOf<PaperBatchKind?>(null)

    val pdfAdd = LibraryPdfAdd(this)

    internal val transfer = LibraryPdfTransfer(this)

    val organize = LibraryOrganize(this)

    /**
     * Null for the personal library. It is passed as the library group to every client listing
     * call.
     */
    internal val groupId: String? get() = scopeGroup?.id
    /**
     * The identity of the scope, used as the snapshot key and checked by mayApply and
     * loadTrashIfNeeded; the personal library has its own fixed key.
     */
    private val scopeKey: String get() = scopeGroup?.id ?: ""

    /**
     * startRefresh reuses this job while it is active, so overlapping triggers share one refresh.
     */
    private var syncJob: Job? = null
    /** The running quiet change check, if any. */
    private var changeCheckJob: Job? = null
    /** Bumped per catalog refresh or scope change; stale results check it before applying. */
    private var catalogGeneration = 0L
    /**
     * The version from the last listing or snapshot. It is null when the listing reported zero or
     * less, and a Current change check can advance it without a refetch.
     */
    private var catalogLibraryVersion: Int? = null
    /**
     * The last trimmed query sent to Analytics, so repeats of the same search are not reported
     * again.
     */
    private var reportedQuery: String? = null
    /** Scope key whose server-side trash has been fetched (once per scope). */
    private var trashLoadedForScope: String? = null

    /** Cached result of filedDocIds — folderMemberships identity keeps the set stable
     *  across recompositions instead of rebuilding the union every scroll pass. */
    private var filedIdsCache: Pair<Map<String, Set<String>>, Set<String>>? = null
    /** Cached id set of [documents] for [folderCount] — identity-keyed like filedIdsCache. */
    private var documentIdSetCache: Pair<List<ZoteroClient.RemoteDocument>, Set<String>>? = null

    /**
     * When set, downloadAll passes its start action to this hook instead of running it, so the
     * batch starts only when the hook invokes that callback.
     */
    var beforeBackgroundTransfer: ((() -> Unit) -> Unit)? = null

    /**
     * True as soon as one document has a non-null citation count.
     */
    val hasCitationCounts: Boolean get() = documents.any { it.citationCount != null }
    /**
     * CITATIONS is offered only if some document has a count or it is already the chosen sort, so
     * the current choice never disappears from the menu.
     */
    val sortsOffered: List<LibrarySort> get() = LibrarySort.entries.filter { offered ->
        offered != LibrarySort.CITATIONS || sort == LibrarySort.CITATIONS || hasCitationCounts
    }

    /** Newest cached PDF per document, for batch work; documents without one are skipped. */
    fun batchPapers(docs: List<ZoteroClient.RemoteDocument>): List<BatchPaper> {
        // Maps each document id to the cached paths of all its files; one document may have
        // several entries.
        val cached = SyncCatalog(appContext, client.userId).entries()
            .groupBy({ it.documentId }, { client.cachedFilePath(it.fileId) })
        // Documents with no cached path that is an existing file are skipped. Otherwise the path
        // with the latest lastModified wins: of two files modified at 100 and 200, the one at 200
        // is used.
        return docs.mapNotNull { doc ->
            val pdf = cached[doc.id].orEmpty()
                .filter { it.isFile }
                .maxByOrNull { it.lastModified() }
                ?: return@mapNotNull null
            // A blank title falls back to the PDF's file name without extension. Empty authorNames
            // fall back to splitting authors on "; ", so "A; B" becomes [A, B].
            BatchPaper(
                pdf,
                doc.title.ifBlank { pdf.nameWithoutExtension },
                doc.id,
                doc.groupId,
                doc.authorNames.ifEmpty { doc.authors.split("; ").filter(String::isNotBlank) },
                doc.year,
                doc.source,
            )
        }
    }

    /**
     * An empty result from paperCardPapers makes first() throw.
     */
    fun paperCardPaper(doc: ZoteroClient.RemoteDocument): PaperCardSidecar.Paper =
        paperCardPapers(listOf(doc)).first()

    fun paperCardPapers(docs: List<ZoteroClient.RemoteDocument>): List<PaperCardSidecar.Paper> {
        // The sync catalog is read from disk again on every call.
        val entries = SyncCatalog(appContext, client.userId).entries()
        return PaperCardTable.papers(docs, entries, client::cachedFilePath)
    }

    /** Whether any paper on this shelf already carries a card. */
    fun hasAnyPaperCard(shelf: PaperCardShelf): Boolean {
        return shelf.hasAny(client.cachedFilesDir)
    }

    fun localCounts(): LibraryLocalCounts {
        // Whether a paper counts as cached is checked against transfer's current cachedDocIds set.
        val cached = transfer.cachedDocIds
        return LibraryLocalCounts.of(documents, folders.size, trashedDocuments.size) { it.id in cached }
    }

    suspend fun census(): LibraryCensus = client.census(groupId)

    fun copyCitation(doc: ZoteroClient.RemoteDocument, kind: CitationCopy.Kind) {
        // The messages are built from resources on every call; the last lambda fills the citation
        // key into its string.
        val messages = CitationCopy.Messages(
            appContext.getString(R.string.cite_busy),
            appContext.getString(R.string.cite_done_bibtex),
            appContext.getString(R.string.cite_done_bibtex_basic),
        ) { key -> appContext.getString(R.string.cite_done_key, key) }
        // Runs the suspending copyCitation overload, which takes the messages, in the model's
        // scope.
        scope.launch { copyCitation(doc, kind, messages) }
    }

    /**
     * The steps are ordered: synchronous setup first, then a coroutine that shows the saved
     * snapshot before the network refresh and runs the steps that need the catalog only after that
     * refresh has ended.
     */
    fun load() {
        transfer.refreshCachedDocIds()
        refreshReadingState()
        transfer.observeBulkDownload()
        webDav.watch()
        scope.launch {
            // Fetch the account name in the background when none is stored yet.
            if (AccountStore.active?.displayName.isNullOrBlank()) {
                // A child launch, so the profile fetch does not hold back the catalog steps that
                // follow.
                launch { refreshProfileQuietly() }
            }
            pdfAdd.cleanupInterrupted()
            // The change check hears of the launch sync before anything is fetched.
            changeCheck.noteSyncStarted(System.currentTimeMillis())
            // The saved snapshot fills the screen before the network listing arrives.
            restoreSnapshot()
            pdfAdd.observe()
            // Joining makes the notes-folder, import and archive steps below see the refreshed
            // documents; if a refresh is already running, that job is joined instead.
            startRefresh(false, CatalogSyncTrigger.LAUNCH)?.join()
            NotesFolderSync.libraryLoaded(notesFolderLibrary())
            pdfAdd.importWatchedFolder()
            archive.refreshStranded()
            // The annotation read and the sweep run as separate children, so neither waits for the
            // other.
            launch { readZoteroAnnotations() }
            // The one-time sort-index sweep of the account's annotations, once the catalog is in.
            launch { runSortIndexSweep() }
        }
    }

    fun refreshReadingState() {
        // The revision counter is Compose state, so bumping it makes every reader of isRead,
        // hasProgress or lastOpenedAt recompute.
        readingStateRevision++
        starredIds = ReadingStateStore.starredIds()
    }

    fun isRead(documentId: String): Boolean {
        // Reading the revision registers a snapshot dependency; ReadingStateStore itself is not
        // observable state.
        readingStateRevision
        return ReadingStateStore.isRead(documentId)
    }

    private fun hasProgress(documentId: String): Boolean {
        readingStateRevision
        return ReadingStateStore.hasProgress(documentId)
    }
    private fun lastOpenedAt(documentId: String): Long? {
        readingStateRevision
        return ReadingStateStore.lastOpenedAt(documentId)
    }

    fun isStarred(doc: ZoteroClient.RemoteDocument): Boolean = doc.id in starredIds

    internal fun noteStarred(documentId: String, starred: Boolean) {
        // Updates only the in-memory set, for a change already made elsewhere.
        starredIds = if (starred) starredIds + documentId else starredIds - documentId
    }

    internal fun noteReadingStateChanged() {
        readingStateRevision++
    }

    fun selectScope(group: ZoteroClient.RemoteGroup?) {
        // Selecting the same scope again, personal included (null equals null), does nothing.
        if (group?.id == scopeGroup?.id) return
        // Bumps the generation so results still in flight for the old scope are dropped by
        // mayApply.
        cancelCatalogRefresh()
        scopeGroup = group
        selectedFolder = null
        selectedTags = emptySet()
        // Clear the previous scope's rows before the new scope loads.
        documents = emptyList()
        folders = emptyList()
        trashedDocuments = emptyList()
        trashLoadedForScope = null
        folderMemberships = null
        // While this is null, currentSnapshot returns null, so persistCatalog saves nothing until
        // a restore or fetch sets it again.
        lastSyncedIso = null
        catalogLibraryVersion = null
        clearSelection()
        // The restore finishes before the refresh starts, but nothing waits for that refresh.
        scope.launch {
            restoreSnapshot()
            startRefresh(false, CatalogSyncTrigger.LAUNCH)
        }
    }

    private fun cancelCatalogRefresh() {
        // Any cancelled runFetch rethrows its cancellation without resetting busy or syncProgress,
        // so both are reset here.
        catalogGeneration++
        syncJob?.cancel()
        syncJob = null
        busy = false
        syncProgress = null
    }

    private suspend fun restoreSnapshot() {
        // Generation and key are captured before the suspending load, so a scope switch made
        // during it is detected afterwards.
        val generation = catalogGeneration
        val key = scopeKey
        // Without a stored snapshot, the current state is left as it is.
        val snapshot = catalogStore.load(key) ?: return
        // The scope or generation may have changed while the snapshot loaded.
        if (!mayApply(generation, key)) return
        documents = snapshot.documents
        folders = snapshot.folders
        folderMemberships = withEveryFolder(snapshot.folders, snapshot.memberships)
        trashedDocuments = snapshot.trashed
        // A snapshot includes the trash, so loadTrashIfNeeded does not fetch it again for this
        // scope.
        trashLoadedForScope = scopeKey
        lastSyncedIso = snapshot.syncedAtIso
        catalogLibraryVersion = snapshot.libraryVersion
        // Library size is noted only for the personal library.
        if (scopeGroup == null) Observability.noteLibrarySize(documents.size)
    }

    /** Gives every folder a membership entry, empty when the listing had none. */
    private fun withEveryFolder(
        folders: List<ZoteroClient.RemoteFolder>,
        memberships: Map<String, Set<String>>,
    ): Map<String, Set<String>> =
        folders.associate { it.id to (memberships[it.id] ?: emptySet()) }

    fun refresh() {
        startRefresh(false, CatalogSyncTrigger.USER)
    }

    /** Runs a quiet change check when an incremental sync would be possible and nothing
     *  else is running; starts a refresh only if the check asks for one. */
    fun checkForLibraryChanges(nowMillis: Long = System.currentTimeMillis()) {
        // Nothing runs while a refresh or another check is active, or while signed out.
        if (syncJob?.isActive == true) return
        if (changeCheckJob?.isActive == true) return
        if (!client.isSignedIn) return
        // The check goes ahead only when the plan is a Fetch with a sinceIso, that is, when an
        // incremental sync is possible.
        val plan = catalogSyncPlan(false, CatalogSyncTrigger.USER)
        if (plan !is CatalogSyncPlan.Fetch || plan.sinceIso == null) return
        val generation = catalogGeneration
        val key = scopeKey
        val libraryGroupId = groupId
        changeCheckJob = scope.launch {
            // The callbacks let the check read the version, list changes since a point and stop
            // once mayApply turns false; the known rows include the trash.
            val outcome = changeCheck.run(
                catalogLibraryVersion,
                { documents + trashedDocuments },
                nowMillis,
                { client.libraryVersion(libraryGroupId) },
                { since -> catalogChangesOutcome(since, libraryGroupId) },
                { mayApply(generation, key) },
            )
            // The check may have outlived its scope or generation; if so, its outcome is ignored.
            if (!mayApply(generation, key)) return@launch
            when (outcome) {
                is LibraryChangeCheck.Outcome.Current -> catalogLibraryVersion = outcome.version
                // The follow-up refresh is reported with the LAUNCH trigger.
                LibraryChangeCheck.Outcome.Sync -> startRefresh(false, CatalogSyncTrigger.LAUNCH)
                else -> Unit
            }
        }
    }

    /**
     * If a refresh is already active, it is returned and the new call's forceFull and trigger are
     * ignored.
     */
    private fun startRefresh(forceFull: Boolean, trigger: CatalogSyncTrigger): Job? {
        syncJob?.takeIf { it.isActive }?.let { return it }
        return scope.launch { refreshNow(forceFull, trigger) }.also { syncJob = it }
    }

    /**
     * Uses the same plan test as checkForLibraryChanges.
     */
    fun mayReadZoteroQuietly(): Boolean {
        if (!client.isSignedIn) return false
        val plan = catalogSyncPlan(false, CatalogSyncTrigger.USER)
        return plan is CatalogSyncPlan.Fetch && plan.sinceIso != null
    }

    /**
     * The fully qualified name calls the top-level function, not this method again.
     */
    suspend fun readZoteroAnnotations(): Boolean =
        com.bradania.zotero.library.readZoteroAnnotations(
            client,
            groupId,
            ZoteroAnnotationStore.forAccount(appContext, client.userId),
        )

    fun notesFolderLibrary(): NotesFolderBackfill.Library {
        // The scope's group id is captured now, so the returned library stays bound to this scope.
        val libraryGroupId = groupId
        val libraryKey = ZoteroAnnotationMirror.libraryKey(libraryGroupId)
        val store = ZoteroAnnotationStore.forAccount(appContext, client.userId)
        return NotesFolderBackfill.Library(
            client.userId,
            documents,
            libraryGroupId,
            {
                // Cached PDFs that already have an annotation sidecar.
                client.cachedFilesDir.listFiles { file ->
                    file.extension == "pdf" && AnnotationSidecarStore.sidecarFor(file).isFile
                }.orEmpty().toList()
            },
            if (!mayReadZoteroQuietly()) null else {
                { readNotesFolderLibrary(client, libraryKey, libraryGroupId, store) }
            },
            { readNotesFolderRows(client, store, libraryKey) },
        )
    }

    /** Flat browsable folder list - see [CrossPaperScope.collectionTree]. */
    internal fun collectionTree(): List<CollectionRow> = CrossPaperScope.collectionTree(folders)

    /** Annotation scope covering one collection's documents. */
    internal fun collectionScope(collectionId: String): AnnotationScope =
        CrossPaperScope.of(collectionId, folders, folderMemberships ?: emptyMap(), documents)

    /**
     * The plan depends on whether any documents are held, lastSyncedIso, entitlement, forceFull,
     * trigger and the current time.
     */
    private fun catalogSyncPlan(forceFull: Boolean, trigger: CatalogSyncTrigger): CatalogSyncPlan =
        CatalogSyncPlan.make(
            documents.isNotEmpty(),
            null,
            emptyList(),
            lastSyncedIso,
            BillingStore.entitlements.isUnlocked,
            forceFull,
            trigger,
            System.currentTimeMillis(),
        )

    /** Whether a result started under [generation] for scope [key] may still touch the screen. */
    private fun mayApply(generation: Long, key: String): Boolean =
        generation == catalogGeneration &&
            key == scopeKey &&
            AccountStore.activeIdOrAnonymous == ownerId &&
            scope.isActive

    private suspend fun refreshNow(forceFull: Boolean, trigger: CatalogSyncTrigger) {
        // Skip and FinishWalk do nothing here; Locked raises the sync paywall and explains it in
        // the status strip.
        when (catalogSyncPlan(forceFull, trigger)) {
            CatalogSyncPlan.Skip -> Unit
            CatalogSyncPlan.Locked -> {
                Paywall.require(Analytics.PaywallGate.SYNC)
                status = appContext.getString(R.string.purchase_status_sync_locked)
            }
            is CatalogSyncPlan.Fetch -> runFetch(trigger)
            is CatalogSyncPlan.FinishWalk -> Unit
        }
    }

    private suspend fun runFetch(trigger: CatalogSyncTrigger) {
        // Bumping the generation makes older restores and change checks that are still in flight
        // stale.
        val generation = ++catalogGeneration
        val libraryGroupId = groupId
        val key = scopeKey
        val startedIso = nowIso()
        changeCheck.noteSyncStarted(System.currentTimeMillis())
        // The busy state shows only when there is no list on screen to keep showing.
        busy = documents.isEmpty()
        syncProgress = SyncProgress(R.string.library_sync_phase_documents, null, 0, 0)
        val version: Int? = try {
            // The progress callback can run after a scope switch, so each update is checked first.
            val listing = client.documents(libraryGroupId) { received ->
                if (mayApply(generation, key)) {
                    syncProgress = SyncProgress(
                        R.string.library_sync_phase_documents,
                        appContext.getString(R.string.library_sync_items_received, received),
                        0,
                        0,
                    )
                }
            }
            if (!mayApply(generation, key)) return
            syncProgress = SyncProgress(R.string.library_sync_phase_folders, null, 0, 0)
            // A folder-listing failure goes to the catch below and fails the whole refresh.
            val folderList = client.folders(libraryGroupId)
            // Trash and groups are optional; the listing still applies without them.
            val trash = runCatching { client.trashedDocuments(libraryGroupId) }.getOrNull()
            val groupList = runCatching { client.groups() }.getOrNull()
            if (!mayApply(generation, key)) return
            // Groups are replaced only when the fetch returned them; otherwise the old list stays.
            if (groupList != null) {
                groups = groupList
                Observability.noteGroupCount(groupList.size)
            }
            // With listing ids {a, b, c} and trash {b}, documents becomes [a, c]; a failed trash
            // fetch excludes nothing.
            val trashIds = trash?.map { it.id }?.toSet() ?: emptySet()
            documents = listing.documents.filterNot { it.id in trashIds }
            // A version of zero or less is stored as unknown.
            val libraryVersion = listing.libraryVersion.takeIf { it > 0 }
            folders = folderList
            folderMemberships = withEveryFolder(folderList, listing.memberships)
            // Previous trash is kept when the trash fetch failed.
            if (trash != null) {
                trashedDocuments = trash
                trashLoadedForScope = key
            }
            libraryVersion
        } catch (e: Exception) {
            if (e is CancellationException) throw e
            // The failure is logged even if the result is stale; analytics and the status strip
            // need mayApply.
            DiagnosticLog.recordFailure("library", "listing failed", e.javaClass.simpleName)
            if (!mayApply(generation, key)) return
            Analytics.syncFailed(e, Analytics.SyncScope.LIBRARY, trigger.analytics)
            // The line depends on whether the failure clears on its own and whether documents are
            // still shown.
            val words = libraryFailureWords(
                LibraryRefreshFailure.line(SyncFailureKind.of(e), documents.isNotEmpty())
            )
            when (words.fill) {
                LibraryFailureWords.Fill.NONE ->
                    status = appContext.getString(words.resId)
                LibraryFailureWords.Fill.UNREACHABLE_SENTENCE ->
                    status = appContext.getString(
                        words.resId,
                        appContext.getString(R.string.sign_in_failed_network),
                    )
                LibraryFailureWords.Fill.ERROR_DESCRIPTION ->
                    report(words.resId, e)
            }
            busy = false
            syncProgress = null
            return
        }
        // By this point the new documents and folders are already assigned, so a selected folder
        // missing from the new list is cleared.
        busy = false
        selectedFolder?.let { selected ->
            if (folders.none { it.id == selected.id }) selectedFolder = null
        }
        // The time the refresh started is recorded, not the time it finished.
        lastSyncedIso = startedIso
        catalogLibraryVersion = version
        // If the save fails, the in-memory catalog stays, but the strip reports the failed save
        // instead of success.
        if (!persistCatalogNow()) {
            if (!mayApply(generation, key)) return
            syncProgress = null
            status = appContext.getString(R.string.library_sync_failed_cached, "catalog save failed")
            return
        }
        if (!mayApply(generation, key)) return
        syncProgress = null
        status = appContext.getString(R.string.library_sync_done_full, documents.size, folders.size)
        Analytics.syncSucceeded(
            Analytics.SyncScope.LIBRARY,
            trigger.analytics,
            Analytics.SyncCounts(documents.size, 0, 0, 0),
        )
        // Library size is noted only for the personal library.
        if (libraryGroupId == null) Observability.noteLibrarySize(documents.size)
        Analytics.libraryLoaded(
            documents.size,
            documents.count { it.fileId != null },
            folders.size,
            if (libraryGroupId == null && webDavReady) Analytics.LibrarySource.WEBDAV else Analytics.LibrarySource.ZOTERO,
        )
        ReviewPrompt.noteSynced(appContext)
    }

    private fun currentSnapshot(): LibraryCatalogStore.Snapshot? {
        // No snapshot exists before a sync or restore, or once another account is active.
        val synced = lastSyncedIso ?: return null
        if (AccountStore.activeIdOrAnonymous != ownerId) return null
        return LibraryCatalogStore.Snapshot(
            scopeKey,
            synced,
            documents,
            folders,
            folderMemberships ?: emptyMap(),
            trashedDocuments,
            libraryVersion = catalogLibraryVersion,
        )
    }

    /**
     * Rows replace existing rows with the same id and go to the end: [a, b, c] filed with [b']
     * becomes [a, c, b'].
     */
    internal fun fileIntoCatalog(rows: List<ZoteroClient.RemoteDocument>) {
        val rowIds = rows.map { it.id }.toSet()
        documents = documents.filterNot { it.id in rowIds } + rows
        persistCatalog()
    }

    internal fun persistCatalog() {
        val snapshot = currentSnapshot() ?: return
        // The save runs without waiting and ignores its failure; persistCatalogNow is the variant
        // that reports it.
        scope.launch { runCatching { catalogStore.save(snapshot) } }
    }

    /** Saves the current snapshot; false when there is nothing to save or the save failed. */
    private suspend fun persistCatalogNow(): Boolean {
        val snapshot = currentSnapshot() ?: return false
        val result = runCatching { catalogStore.save(snapshot) }
        val error = result.exceptionOrNull()
        // Cancellation is passed on; any other failure returns false.
        if (error is CancellationException) throw error
        return result.isSuccess
    }

    fun selectView(next: LibraryView) {
        view = next
        selectedFolder = null
        // The trash is fetched lazily, at most once per scope.
        if (next == LibraryView.TRASH) loadTrashIfNeeded()
        clearSelection()
    }

    private val filedDocIds: Set<String>
        get() {
            val memberships = folderMemberships ?: return emptySet()
            // The union is rebuilt only when folderMemberships is replaced by a new map.
            filedIdsCache?.let { (map, set) -> if (map === memberships) return set }
            val set = memberships.values.flatten().toSet()
            filedIdsCache = memberships to set
            return set
        }

    /**
     * Only the scope key guards the result, not the generation; a failure is reported only while
     * the scope is unchanged.
     */
    private fun loadTrashIfNeeded() {
        val key = scopeKey
        if (trashLoadedForScope == key) return
        val libraryGroupId = groupId
        scope.launch {
            runCatching { client.trashedDocuments(libraryGroupId) }
                .onSuccess { if (key == scopeKey) { trashedDocuments = it; trashLoadedForScope = key } }
                .onFailure { if (key == scopeKey) report(R.string.library_trash_failed, it) }
        }
    }

    fun selectFolder(folder: ZoteroClient.RemoteFolder?) {
        // Analytics fires only when a different, non-null folder is chosen; choosing a folder also
        // forces the ALL view.
        if (folder != null && folder.id != selectedFolder?.id) {
            Analytics.featureUsed(Analytics.Feature.COLLECTION_FILTER, surface = Analytics.Surface.LIBRARY)
        }
        selectedFolder = folder
        if (folder != null) view = LibraryView.ALL
        clearSelection()
    }

    /** Reports a settled search once per distinct trimmed query. */
    fun noteQuerySettled() {
        // Blank queries and repeats of the last reported trimmed query are not reported.
        val trimmed = query.trim()
        if (trimmed.isEmpty()) return
        if (trimmed == reportedQuery) return
        reportedQuery = trimmed
        Analytics.searchLibraryField(
            Analytics.wordCount(trimmed),
            visibleDocuments.size,
            Analytics.searchField(trimmed),
        )
    }

    /** Filter labels with their document counts, most used first, then by name. */
    val tagCounts: List<Pair<String, Int>>
        get() = documents.flatMap { it.filterLabels }
            .groupingBy { it }
            .eachCount()
            .entries
            .sortedWith(
                compareByDescending<Map.Entry<String, Int>> { it.value }
                    .thenBy(String.CASE_INSENSITIVE_ORDER) { it.key }
            )
            .map { it.key to it.value }

    /**
     * Every member of a group of two or more documents sharing a duplicateKey is included.
     */
    private val duplicateIds: Set<String>
        get() = documents.groupBy { duplicateKey(it) }
            .values
            .filter { it.size > 1 }
            .flatMap { group -> group.map { it.id } }
            .toSet()

    private fun matchesView(
        doc: ZoteroClient.RemoteDocument,
        view: LibraryView,
        duplicates: Set<String>,
    ): Boolean = when (view) {
        LibraryView.ALL, LibraryView.TRASH -> true
        // Compared as strings against the cutoff; a missing creation date stands in as the lowest
        // value.
        LibraryView.RECENT_ADDED -> (doc.created ?: "") >= recentlyAddedCutoff()
        // Unlike the UNREAD status filter, this view also requires a local file.
        LibraryView.UNREAD -> !isRead(doc.id) && doc.id in transfer.cachedDocIds
        LibraryView.IN_PROGRESS -> !isRead(doc.id) && hasProgress(doc.id)
        LibraryView.RECENT_READ -> lastOpenedAt(doc.id) != null
        LibraryView.STARRED -> isStarred(doc)
        LibraryView.UNSORTED -> doc.id !in filedDocIds
        LibraryView.DUPLICATES -> doc.id in duplicates
    }

    private fun matchesStatus(doc: ZoteroClient.RemoteDocument, filter: ReadingStatusFilter): Boolean =
        when (filter) {
            ReadingStatusFilter.ALL -> true
            ReadingStatusFilter.UNREAD -> !isRead(doc.id)
            ReadingStatusFilter.IN_PROGRESS -> !isRead(doc.id) && hasProgress(doc.id)
            ReadingStatusFilter.READ -> isRead(doc.id)
        }

    /**
     * Recomputed on every read. The source is the trash for TRASH and documents otherwise,
     * narrowed by query, tags, view, status and folder, then sorted.
     */
    val visibleDocuments: List<ZoteroClient.RemoteDocument>
        get() {
            val source = if (view == LibraryView.TRASH) trashedDocuments else documents
            // Duplicate grouping is computed only for the DUPLICATES view.
            val duplicates = if (view == LibraryView.DUPLICATES) duplicateIds else emptySet()
            // Null when no folder is selected. A selected folder with unknown memberships yields
            // an empty set, so nothing is shown.
            val folderIds = selectedFolder?.let { folderMemberships?.get(it.id) ?: emptySet() }
            return source
                .filter { doc ->
                    query.isBlank() ||
                        doc.title.contains(query, ignoreCase = true) ||
                        doc.authors.contains(query, ignoreCase = true) ||
                        doc.tags.any { it.contains(query, ignoreCase = true) }
                }
                .filter { doc -> selectedTags.isEmpty() || doc.filterLabels.any { it in selectedTags } }
                .filter { matchesView(it, view, duplicates) }
                .filter { view == LibraryView.TRASH || matchesStatus(it, statusFilter) }
                .filter { folderIds == null || it.id in folderIds }
                .sortedWith(libraryComparator(view, sort))
        }

    /**
     * Counts ignore the query, tags, status filter and selected folder.
     */
    fun countFor(view: LibraryView): Int = when (view) {
        LibraryView.TRASH -> trashedDocuments.size
        else -> {
            val duplicates = if (view == LibraryView.DUPLICATES) duplicateIds else emptySet()
            documents.count { matchesView(it, view, duplicates) }
        }
    }

    /**
     * Counts over all documents, ignoring every other filter.
     */
    fun statusCount(filter: ReadingStatusFilter): Int = documents.count { matchesStatus(it, filter) }

    private val documentIdSet: Set<String>
        get() {
            val current = documents
            // The id set is rebuilt only when documents is replaced by a new list.
            documentIdSetCache?.let { (list, set) -> if (list === current) return set }
            val set = current.map { it.id }.toSet()
            documentIdSetCache = current to set
            return set
        }

    /** Members of the folder that are in the current catalog, or null when unknown. */
    fun folderCount(folderId: String): Int? {
        // Members no longer in the catalog, such as trashed ones, are not counted.
        val members = folderMemberships?.get(folderId) ?: return null
        val ids = documentIdSet
        return members.count { it in ids }
    }

    fun startSelection(doc: ZoteroClient.RemoteDocument) {
        selectionMode = true
        selectedIds = setOf(doc.id)
    }

    fun enterSelection() {
        selectionMode = true
    }

    fun selectAllVisible() {
        // Replaces the selection with the visible ids, dropping any selected ids that are now
        // hidden.
        selectedIds = visibleDocuments.map { it.id }.toSet()
    }

    fun deselectAll() {
        selectedIds = emptySet()
    }

    fun toggleSelected(doc: ZoteroClient.RemoteDocument) {
        selectedIds = if (doc.id in selectedIds) selectedIds - doc.id else selectedIds + doc.id
    }

    fun clearSelection() {
        selectionMode = false
        selectedIds = emptySet()
    }

    /**
     * Selected ids not in the current view's source list are left out.
     */
    private fun selectedDocuments(): List<ZoteroClient.RemoteDocument> =
        (if (view == LibraryView.TRASH) trashedDocuments else documents)
            .filter { it.id in selectedIds }

    val selectedDocumentList: List<ZoteroClient.RemoteDocument>
        get() = selectedDocuments()

    // Local mutations applied to the in-memory library without waiting for a refresh.

    internal fun applyLocallyTrashed(doc: ZoteroClient.RemoteDocument) {
        // The document leaves every folder's membership. It joins the trash only if this scope's
        // trash is loaded and does not already hold it.
        documents = documents.filter { it.id != doc.id }
        folderMemberships = folderMemberships?.mapValues { it.value - doc.id }
        if (trashLoadedForScope == scopeKey) {
            if (trashedDocuments.any { it.id == doc.id }) return
            trashedDocuments = trashedDocuments + doc
        }
    }

    internal fun applyLocallyRestored(doc: ZoteroClient.RemoteDocument) {
        trashedDocuments = trashedDocuments.filter { it.id != doc.id }
        if (documents.none { it.id == doc.id }) documents = documents + doc
        // Only folders that are in both the membership map and the document's collections get the
        // id back.
        if (doc.collections.isNotEmpty()) {
            folderMemberships = folderMemberships?.mapValues { (folderId, ids) ->
                if (folderId in doc.collections) ids + doc.id else ids
            }
        }
    }

    /**
     * The membership and the document's collections are both updated; the folder is added to the
     * collections only once.
     */
    internal fun applyLocallyAdded(documentId: String, folderId: String) {
        updateMembership(folderId) { it + documentId }
        documents = documents.map {
            if (it.id == documentId && folderId !in it.collections) {
                it.copy(collections = it.collections + folderId)
            } else {
                it
            }
        }
    }

    internal fun applyLocallyRemoved(documentId: String, folderId: String) {
        updateMembership(folderId) { it - documentId }
        documents = documents.map {
            if (it.id == documentId && folderId in it.collections) {
                it.copy(collections = it.collections - folderId)
            } else {
                it
            }
        }
    }

    internal fun applyLocallyCreated(folder: ZoteroClient.RemoteFolder) {
        // Creates the membership map if it was unknown, with an empty entry for the new folder.
        folders = folders + folder
        folderMemberships = (folderMemberships ?: emptyMap()) + (folder.id to emptySet())
    }

    private fun updateMembership(folderId: String, change: (Set<String>) -> Set<String>) {
        // Does nothing while memberships are unknown.
        val memberships = folderMemberships ?: return
        folderMemberships = memberships + (folderId to change(memberships[folderId] ?: emptySet()))
    }

    internal fun report(resId: Int, error: Throwable) {
        // The resource string must take one argument, the described error.
        status = appContext.getString(resId, ZoteroErrorText.describe(appContext, error, client.userId))
    }

    /**
     * phase is a string resource id. runFetch always sets completed and total to zero and puts
     * received counts in detail.
     */
    data class SyncProgress(
        val phase: Int,
        val detail: String?,
        val completed: Int,
        val total: Int,
    )
}
