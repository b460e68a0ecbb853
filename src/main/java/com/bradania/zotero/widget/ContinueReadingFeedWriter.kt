package com.bradania.zotero.widget

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.reader.OpenDocumentsSession
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext
import kotlinx.coroutines.flow.MutableStateFlow
import kotlinx.coroutines.flow.StateFlow
import kotlinx.coroutines.flow.asStateFlow

/**
 * Keeps the widget's feed file in step with the app's reading state. It reacts to change
 * notifications from [ReadingStateStore], writing once they have settled, and writes again
 * when the app leaves the foreground.
 */
object ContinueReadingFeedWriter {

    /** How long a write waits after a change notification before it runs. */
    const val SETTLE_MS = 2_000L

    /** The entries last successfully written to the feed. Null until the first. */
    private val latest = MutableStateFlow<List<ContinueReadingEntry>?>(null)
    val written: StateFlow<List<ContinueReadingEntry>?> = latest.asStateFlow()

    /**
     * One thread at a time runs writes, so two writes never overlap, and writtenFor and redrawn
     * need no lock; SupervisorJob keeps the scope alive after a failed child.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    @Volatile
    private var appContext: Context? = null

    // pending is touched only under synchronized(this); writtenFor and redrawn only on scope's
    // single-threaded dispatcher.
    private var pending: Job? = null

    /** The account the feed was last written for in this process; null before the first write. */
    private var writtenFor: String? = null

    /** Whether the widget has been redrawn at least once in this process. */
    private var redrawn = false

    /**
     * Subscribes to reading-state changes and to the process going to the background.
     * Idempotent: only the first call has any effect.
     */
    fun install(context: Context) {
        if (appContext != null) return
        appContext = context.applicationContext

        // Every change notification restarts the settle window.
        ReadingStateStore.onChange = { schedule() }

        // Write right away when the app leaves the foreground, so a pending settled write is not lost.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            // This replaces any waiting delayed write with one that runs at once.
            override fun onStop(owner: LifecycleOwner) = flush()
        })
    }

    fun schedule() = enqueue(SETTLE_MS)

    fun flush() = enqueue(0)

    /**
     * Called when the widget is placed, possibly in a process where the app itself was never
     * opened.
     */
    fun widgetPlaced(context: Context) {
        install(context)
        // Bind an account if none is bound yet, so the write has one to work with.
        if (ReadingStateStore.boundAccount == null) {
            ReadingStateStore.bind(context, AccountStore.activeIdOrAnonymous)
        }
        // The new widget gets fresh content at once instead of after a settle delay.
        flush()
    }

    @Synchronized
    private fun enqueue(delayMs: Long) {
        // Calls made before install have no context and are dropped, not queued.
        val context = appContext ?: return
        // Each call replaces the previous job, so a burst of changes under 2 seconds apart ends in
        // one write. A job already inside its NonCancellable block still finishes, and the new one
        // runs after it on the same thread.
        pending?.cancel()
        pending = scope.launch {
            // The delay is the only point where cancel stops the job; a cancelled wait writes
            // nothing.
            if (delayMs > 0L) delay(delayMs)
            // Once the write has started, a later enqueue does not cancel it midway.
            withContext(NonCancellable) {
                // Failures are swallowed; cancellation is passed on.
                try {
                    write(context)
                } catch (e: CancellationException) {
                    throw e
                } catch (e: Throwable) {
                }
            }
        }
    }

    private suspend fun write(context: Context) {
        // Nothing is written until an account is bound.
        val account = ReadingStateStore.boundAccount ?: return

        val file = ContinueReadingFeed.file(context.filesDir)

        // The entries already on disk are only trusted while the feed was last written for the
        // same account, or while nothing has been written in this process yet.
        val stale = writtenFor
        // After an account switch, entries read back from disk belong to the old account and are
        // dropped.
        val remembered = if (stale == null || stale == account) ContinueReadingFeed.read(file)
        else emptyList()

        val catalog = SyncCatalog(context, account).entries()
        // If a fileId appears twice in the catalogue, the last entry's groupId wins.
        val groupForFileId = catalog.associate { it.fileId to it.groupId }
        val appearances = ContinueReadingFeedBuilder.fromShelf(OpenDocumentsSession.papers) {
            groupForFileId[it]
        }
        // A catalogue entry's time is the modification time of the account's local PDF, if one exists.
        val accountFiles = AccountStore.filesDir(context, account)
        val fromCatalog = ContinueReadingFeedBuilder.fromCatalog(catalog) { fileId ->
            File(accountFiles, "$fileId.pdf").takeIf { it.isFile }?.lastModified()
        }
        val fromMemory = ContinueReadingFeedBuilder.remembered(remembered)
        val lookup = ContinueReadingFeedBuilder.lookup(
            appearances::get,
            fromCatalog::get,
            fromMemory::get,
        )

        val reads = ReadingStateStore.openedPapers()
        val entries = ContinueReadingFeedBuilder.entries(reads, lookup)

        // Record the account before writing, so a failed write still counts as a switch.
        writtenFor = account
        val written = ContinueReadingFeed.write(entries, file)
        // A failed write leaves written at the last successful value.
        if (written) latest.value = entries

        // Redraw when the feed changed, and at least once per process.
        if (written || !redrawn) {
            redrawn = true
            ContinueReadingWidget().updateAll(context)
        }
    }
}
