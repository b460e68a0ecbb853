package com.bradania.zotero.sync

import com.bradania.zotero.observability.Analytics
import java.io.File
import kotlinx.coroutines.sync.Mutex
import kotlinx.coroutines.sync.withLock

/**
 * The rule that makes "current page" exist.
 *
 * **Nothing writes a paper while it's open.** Not the file sync, not the attachment sync,
 * not anything else. An open paper publishes *through the reader* instead.
 */
object PaperSyncGate {

    /** One entry per paper: its own mutex and the readers open on it. */
    private class Entry {
        val lock = Mutex()
        val readers = ArrayList<OpenPaper>()
    }

    /**
     * The slice of a reader the gate needs.
     */
    interface OpenPaper {
        /** Publish what this reader knows. The **only** publisher while open. */
        suspend fun syncNow(): Boolean?
        /**
         * Zotero's list changed: fold it in, rebind every page, keep every hold we cannot vouch for.
         * Default `null` = "not a reader-backed paper".
         */
        suspend fun importArchive(
            archive: ByteArray,
            annotations: Boolean,
            ink: Boolean,
            bindToSync: Boolean,
        ): Boolean? = null
        /** False when `syncNow` returned false *because the import said no* — leave the card short. */
        fun syncThrew(): Boolean = true

        /**
         * Set the **card** while the reader owns the page-array — so it **cannot** be clobbered.
         * Returns `false` only on a *genuine* write failure.
         * Default `null` = "not a reader-backed paper": the caller falls through to the
         * closed-paper wholesale path.
         */
        suspend fun keepPaperCard(cardJson: ByteArray): Boolean? = null

        /**
         * Why the last publish returned `false` **without** reaching the remote.
         * `null` = it did not fail that way.
         */
        fun unsentBecause(): Analytics.SyncFailure? = null
    }

    /**
     * What a closed-paper sync did, and — only when it did something — whether that something
     * worked.
     */
    class Result(val outcome: Outcome, val ok: Boolean)

    /** Who published the paper. */
    enum class Outcome {
        /** Closed and clean: the worker sent the finished files. */
        SYNCED_FILES,
        /** Open: the worker's turn was handed to whoever has the paper open to do it. */
        HANDED_TO_READER,
        /** Open but not our turn: nothing dropped, nothing published, and no fake success either. */
        LEFT_TO_READER,
    }

    // Canonicalised so the reader (writing under the opened File) and the worker (reading under
    // whatever path the system handed it) meet on the same mutex.
    private fun key(pdf: File): String =
        runCatching { pdf.canonicalPath }.getOrDefault(pdf.absolutePath)

    private val entries = HashMap<String, Entry>()

    /**
     * The monitor guards the map and every `readers` list; `getOrPut` under it hands concurrent
     * callers the same `Entry`, so they share one mutex.
     */
    private fun entry(pdf: File): Entry = synchronized(entries) {
        entries.getOrPut(key(pdf)) { Entry() }
    }

    /** A reader just opened on [pdf]. From now its flushes contend with closed-paper syncs. */
    suspend fun opened(pdf: File, reader: OpenPaper) {
        val e = entry(pdf)
        e.lock.withLock {
            // Registering under the paper's mutex means a new reader never joins mid-way through a
            // closed-paper file write.
            synchronized(entries) { e.readers.add(reader) }
        }
    }

    /** That reader closed. No earlier — an open paper keeps its promise to deliver for itself. */
    fun closed(pdf: File, reader: OpenPaper) {
        // Only the reader is removed; the entry stays in the map, so a reopen reuses the same
        // mutex.
        synchronized(entries) { entries[key(pdf)]?.readers?.remove(reader) }
    }

    /** Is anyone holding this page-array? */
    fun isOpen(pdf: File): Boolean = synchronized(entries) {
        // No entry, or an entry with no readers left, counts as closed.
        entries[key(pdf)]?.readers?.isNotEmpty() == true
    }

    /**
     * The wholesale paths: the file sync, and the file half of a full sync.
     *
     * **Closed** → the wholesale rewrite is safe (nothing holds the page-array).
     * **Open** → skip it; while open we never write the paper here.
     *
     * @param handToReader whether an open reader may be asked to publish via `syncNow` instead
     *   (`true`) — or the paper is left to the reader (`false`).
     */
    suspend fun whileClosed(pdf: File, handToReader: Boolean, fileSync: suspend () -> Boolean): Result =
        whileClosed(pdf, if (handToReader) { paper -> paper.syncNow() } else null, fileSync)

    /**
     * [whileClosed] and *who* published the paper.
     */
    suspend fun whileClosed(
        pdf: File,
        handOff: (suspend (OpenPaper) -> Boolean?)?,
        fileWork: suspend () -> Boolean,
    ): Result {
        val e = entry(pdf)
        // The hand-off below runs outside the mutex; only the open-or-closed decision and the
        // closed-paper write are serialised.
        val open = e.lock.withLock {
            // Snapshot under the map's monitor, since `closed` removes readers without taking the
            // mutex; the copy is used after the mutex is released.
            val open = synchronized(entries) { e.readers.toList() }
            // Non-local return from the inline `withLock`: `fileWork` runs while the paper's mutex
            // is held, so `opened` on the same file waits until the wholesale write finishes, and
            // the mutex is still released on the way out.
            if (open.isEmpty()) return Result(Outcome.SYNCED_FILES, fileWork())
            open
        }
        // Open: a file push racing an open reader would write wholesale over the page-array,
        // so the paper is left to a reader.
        if (handOff == null) return Result(Outcome.LEFT_TO_READER, true)
        // Readers are asked in the order they opened; the first non-null answer wins.
        for (h in open) {
            // Asked, answered: whatever the reader says *is* the result; `null` moves on to the
            // next reader.
            val ok = handOff(h) ?: continue
            return Result(Outcome.HANDED_TO_READER, ok)
        }
        // No reader answered → keep the hold: nothing dropped, nothing desynced.
        return Result(Outcome.LEFT_TO_READER, true)
    }
}
