package com.bradania.zotero.export

import android.content.Context
import android.os.Looper
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import com.bradania.zotero.R
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.cite.CitedPapers
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reader.PageLabels
import com.bradania.zotero.zotero.AccountStore
import java.io.File
import java.lang.ref.WeakReference
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch

/**
 * The app-wide driver of the notes-folder export. [NotesFolder] renders and writes one PDF's
 * notes; this decides *when* to.
 *
 * Three jobs:
 *  - **live** ([opened]/[capture]) — writes follow edits on every open paper. Captured eagerly,
 *    written lazily so a burst of edits coalesces into one file write.
 *  - **flush** — when the app goes to the background, everything waiting is written at once,
 *    without asking Zotero.
 *  - **backfill** — [NotesFolderBackfill] walks a library once per account and process.
 *
 * Activation stays with NotesFolder — these all no-op while the switch is off.
 */
object NotesFolderSync {
    /** Anything that owns an open paper (the reader). Returns null while there is nothing to save */
    interface Source {
        fun notesSnapshot(): Snapshot?
    }

    /**
     * SupervisorJob keeps one failed write or walk from cancelling the rest. Every job runs on the
     * main thread, so pending, timers and sources are only touched there.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.Main.immediate)
    private val sources = mutableListOf<WeakReference<Source>>()

    /** Captured papers awaiting their file write, keyed by PDF path, oldest first. */
    private val pending = linkedMapOf<String, Snapshot>()
    private val timers = HashMap<String, Job>()
    private var inBackground = false

    private var appContext: Context? = null

    /** Whatever is backfilling, so a second request doesn't start two walks */
    private var backfilling: kotlinx.coroutines.Job? = null

    /** The last library seen, kept so choosing a folder later can start a backfill for it. */
    private var library: NotesFolderBackfill.Library? = null

    /** Accounts already backfilled this process. */
    private val backfilled = HashSet<String>()

    /** Call once with any context; later calls are ignored. */
    fun init(context: Context) {
        if (appContext != null) return
        appContext = context.applicationContext
        NotesFolder.init(context)
        // Once a folder is chosen, capture every open paper and back-fill the last library seen.
        NotesFolder.onFolderChosen = {
            captureAll()
            library?.let { backfill(it) }
        }
        // The app leaving the foreground writes what waits; its return brings back the quiet period.
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = foreground()
            override fun onStop(owner: LifecycleOwner) = flush()
        })
    }

    /** A reader opened: note it, and capture it so a paper that was never touched is mirrored */
    fun opened(source: Source) {
        // This drops cleared references and any earlier entry for the same source, so reopening a
        // reader doesn't track it twice.
        sources.removeAll { it.get() == null || it.get() === source }
        sources.add(WeakReference(source))
        capture(source)
    }

    /** A reader closed: stop tracking it */
    fun closed(source: Source) {
        sources.removeAll { it.get() == null || it.get() === source }
    }

    /** Capture every open source now */
    fun captureAll() {
        val live = sources.mapNotNull { it.get() }
        for (source in live) capture(source)
    }

    /**
     * Note [source]'s current state. [quietMillis] > 0 is how edits coalesce: each call restarts a
     * per-paper quiet period, and a write lands only once one passes — one file write per pause, not
     * per edit. In the background the quiet period is skipped.
     */
    fun capture(source: Source, quietMillis: Long = 2000) {
        if (!NotesFolder.isOn) return
        // Snapshots are taken on the main thread.
        if (Looper.myLooper() != Looper.getMainLooper()) {
            // This re-enters on the main thread, where the looper check passes and the capture
            // proceeds.
            scope.launch { capture(source, quietMillis) }
            return
        }
        val snapshot = source.notesSnapshot() ?: return
        val key = snapshot.pdf.absolutePath
        pending[key] = snapshot
        // Each new capture replaces the paper's snapshot and restarts its timer, so only the
        // newest state is written after the last edit.
        timers.remove(key)?.cancel()
        // The background state is read once per capture. A write started in the foreground keeps
        // its quiet period and prompt even if the app leaves before the write lands.
        val inBackground = inBackground
        timers[key] = scope.launch {
            if (!inBackground) delay(quietMillis)
            timers.remove(key)
            write(key, prompt = !inBackground)
        }
    }

    /** The app is going away: write what is waiting instead of leaving it on a timer. */
    fun flush() {
        inBackground = true
        // Write what is waiting, without asking Zotero.
        for (key in pending.keys.toList()) {
            timers.remove(key)?.cancel()
            scope.launch { write(key, prompt = false) }
        }
    }

    /** A visible screen moves the export back to the live path, with its quiet period and prompt. */
    fun foreground() {
        inBackground = false
    }

    /** The library changed: kept for later; backfill if this is an account not yet seen */
    fun libraryLoaded(library: NotesFolderBackfill.Library) {
        this.library = library
        // An account is marked only once its walk actually starts, so each account starts at most
        // one backfill per process.
        if (library.accountId !in backfilled) backfill(library)
    }

    fun backfill(library: NotesFolderBackfill.Library) {
        val ctx = appContext ?: return
        if (!NotesFolder.isOn) return
        // A walk still running is kept, not stacked on.
        if (backfilling?.isActive == true) return
        val marker = ctx.getString(R.string.notes_folder_marker)
        backfilled.add(library.accountId)
        backfilling = scope.launch {
            NotesFolderBackfill.run(library, marker)
        }
    }

    /** Write one paper to the folder, taking it off the pending queue. */
    private suspend fun write(key: String, prompt: Boolean) {
        // A paper may be queued by both its timer and flush. Whichever runs first removes the
        // entry, and the other returns here, so the paper is written once.
        val snapshot = pending.remove(key) ?: return
        val ctx = appContext ?: return
        if (!NotesFolder.isOn) return
        // If the paper can't be resolved, the snapshot is dropped. It has already left pending and
        // is not retried until the next capture.
        val paper = runCatching {
            CitedPapers.ofOpen(
                ctx,
                snapshot.pdf,
                snapshot.title,
                snapshot.paper,
                snapshot.documentId,
                snapshot.groupId
            )
        }.getOrNull() ?: return
        NotesFolder.write(paper, snapshot.highlights, snapshot.labels, ctx.getString(R.string.notes_folder_marker), prompt, snapshot.accountId)
    }

    /**
     * What a paper's export needs, as a value, so a running write doesn't see changes made
     * after the capture.
     */
    class Snapshot(
        val pdf: File,
        val title: String,
        /** The item under [documentId], or null when there is none */
        val paper: OpenPaper?,
        val documentId: String?,
        val groupId: String?,
        val highlights: List<StoredHighlight>,
        val labels: PageLabels,
        /** Whose library this paper is, captured at snapshot time. */
        val accountId: String = AccountStore.activeIdOrAnonymous
    )
}
