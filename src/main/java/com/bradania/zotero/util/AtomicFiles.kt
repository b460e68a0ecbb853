package com.bradania.zotero.util

import java.io.File
import java.io.IOException
import java.nio.file.AtomicMoveNotSupportedException
import java.nio.file.DirectoryNotEmptyException
import java.nio.file.Files
import java.nio.file.NoSuchFileException
import java.nio.file.StandardCopyOption
import java.util.concurrent.ConcurrentHashMap
import java.util.concurrent.ThreadLocalRandom
import java.util.concurrent.locks.ReentrantLock

/**
 * Whole-file atomic replacement with one turn per destination path process-wide.
 * A single target's writes serialize behind one [ReentrantLock]; distinct targets lock
 * independently. Readers never see a torn file.
 */
object AtomicFiles {

    /** Sibling hand-off file: `<name>.previous`. */
    const val PREVIOUS = ".previous"

    /** Infix of a set-aside copy: `<name>.corrupt-<epoch seconds>`. */
    const val CORRUPT_INFIX = ".corrupt-"

    /** Suffix of an unfinished temp. */
    const val TEMP_SUFFIX = ".tmp"

    /** Longest target-name stem, in characters, that a temp name carries. */
    private const val STEM_CHARS = 64

    /**
     * Per-target turn: the lock plus a count of live holders (waiting included), so
     * [locked] can evict the entry once the last holder leaves instead of leaking one
     * entry per distinct path ever written.
     */
    private class Turn {
        val lock = ReentrantLock()
        var holders = 0
    }

    private val turns = ConcurrentHashMap<String, Turn>()

    /** The rollback generation beside [target]. */
    fun previousOf(target: File): File = File(target.absoluteFile.parentFile, target.name + PREVIOUS)

    /** A timestamped sibling of [target] to keep unreadable contents aside. */
    fun corruptAsideOf(target: File): File =
        File(target.absoluteFile.parentFile, target.name + CORRUPT_INFIX + System.currentTimeMillis() / 1000)

    /**
     * Save [raw] beside [target] as [corruptAsideOf] and delete [target].
     * @return true if [target] was deleted; false on any failure.
     */
    fun setAside(target: File, raw: ByteArray): Boolean = runCatching {
        // The aside is written before the delete, so a failed write keeps the target. Two calls in
        // the same second share one name, and the later one overwrites.
        corruptAsideOf(target).writeBytes(raw)
        target.delete()
    }.getOrDefault(false)

    /**
     * Atomically write [bytes] to [target] under one turn. Atomicity and retry semantics
     * as [replace].
     *
     * @param keepPrevious retain the file as [previousOf] when replaced (rollback
     * generation); false replaces without a fallible copier.
     * @return true if written, false if the move failed.
     */
    fun write(target: File, bytes: ByteArray, keepPrevious: Boolean = false): Boolean {
        val temp = tempFor(target)
        // A failed write leaves no orphan temp behind; the throw still reaches the caller.
        try { temp.writeBytes(bytes) } catch (e: Throwable) { temp.delete(); throw e }
        return commit(temp, target, keepPrevious)
    }

    /** [write] a string as UTF-8. */
    fun writeText(target: File, text: String, keepPrevious: Boolean = false): Boolean =
        write(target, text.toByteArray(Charsets.UTF_8), keepPrevious)

    /**
     * Atomically produce [target] by letting [produce] write a sibling temp (for formats
     * that stream to a file). On a [produce] throw the temp is removed and the throw
     * propagates; on a commit failure the target is never half-written.
     * @return true if the target holds a committed file.
     */
    fun writeFile(target: File, keepPrevious: Boolean = false, produce: (File) -> Unit): Boolean {
        val temp = tempFor(target)
        try {
            produce(temp)
        } catch (e: Throwable) {
            temp.delete()
            throw e
        }
        return commit(temp, target, keepPrevious)
    }

    /**
     * A hidden `.<stem>.<16 hex>.tmp` beside the target. The stem is the name capped at
     * [STEM_CHARS] characters, dropping a trailing high surrogate the cap would split
     * from its pair.
     */
    fun tempFor(target: File): File {
        // The cap keeps temp names short for long targets; a split surrogate pair would leave an
        // unencodable lone half.
        val stem = target.name.take(STEM_CHARS).let {
            if (it.isNotEmpty() && it.last().isHighSurrogate()) it.dropLast(1) else it
        }
        // Random 64-bit suffix, zero-padded to 16 hex digits, so concurrent writers of one target
        // get distinct temps; the leading dot hides it.
        return File(target.absoluteFile.parentFile, ".$stem.${java.lang.Long.toHexString(ThreadLocalRandom.current().nextLong()).padStart(16, '0')}.tmp")
    }

    /**
     * Commit a finished, disposable [temp] onto [target] under one turn: copy the old
     * target to [previousOf] first when [keepPrevious] (a failed copy throws and the old
     * file stays live), rename, then delete [temp] in every case - a no-op after a
     * successful rename, a delete of an unpromoted temp after a failure.
     */
    fun commit(temp: File, target: File, keepPrevious: Boolean = false): Boolean {
        return try {
            locked(target) {
                // The copy runs before the move so the previous generation holds the old contents;
                // if it throws, the move never runs.
                if (keepPrevious && target.isFile) copyToPrevious(target)
                move(temp, target)
            }
        } finally {
            // Runs even when the copy throws, so no temp survives a failed commit.
            temp.delete()
        }
    }

    /**
     * Atomically promote a finished [temp] file onto [target] (move-only, no generation).
     * @return the move result: true if promoted, false if it failed after retries.
     */
    fun replace(temp: File, target: File): Boolean = locked(target) { move(temp, target) }

    /** Total back-off window for one move; past it the move gives up. */
    private const val RETRY_BUDGET_MS = 1_500L

    /** First back-off step; doubled per attempt but capped. */
    private const val FIRST_RETRY_MS = 5L

    private const val MAX_RETRY_MS = 250L

    /**
     * Retain a read-only cause of the most recent [move] failure. A diagnosis aid for
     * whoever reads a returned `false`, not a control signal.
     */
    @Volatile
    var lastMoveFailure: IOException? = null
        private set

    /**
     * Move [temp] over [target] atomically where the filesystem allows and falling back to
     * a plain replace where it does not. A missing source, a non-empty directory target,
     * a temp that is no longer a file or a target that is a directory fails at once. Any
     * other failure is treated as transient and retried with capped back-off inside
     * [RETRY_BUDGET_MS].
     */
    private fun move(temp: File, target: File): Boolean {
        var waited = 0L
        var nextDelay = FIRST_RETRY_MS
        while (true) {
            try {
                try {
                    // If ATOMIC_MOVE is unsupported, this falls back to a plain replace, which
                    // gives up the no-torn-read guarantee on that filesystem.
                    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING, StandardCopyOption.ATOMIC_MOVE)
                } catch (_: AtomicMoveNotSupportedException) {
                    Files.move(temp.toPath(), target.toPath(), StandardCopyOption.REPLACE_EXISTING)
                }
                return true
            } catch (e: IOException) {
                lastMoveFailure = e
                // Settle without consuming the budget when the source itself is gone or
                // the target is a directory.
                if (e is NoSuchFileException || e is DirectoryNotEmptyException || !temp.isFile || target.isDirectory) {
                    return false
                }
                // The delays run 5, 10, 20, 40, 80, 160, then 250 each. The sums reach 1565 ms
                // after eleven sleeps, so the twelfth failure returns. The last step can overshoot
                // the budget.
                if (waited >= RETRY_BUDGET_MS) return false
                try {
                    Thread.sleep(nextDelay)
                } catch (_: InterruptedException) {
                    // Restores the interrupt flag for the caller and abandons the move rather than
                    // keep sleeping.
                    Thread.currentThread().interrupt()
                    return false
                }
                waited += nextDelay
                nextDelay = (nextDelay * 2).coerceAtMost(MAX_RETRY_MS)
            }
        }
    }

    /** Copy the current [target] to its sibling `.previous`, atomically. */
    private fun copyToPrevious(target: File) {
        val prev = previousOf(target)
        val temp = tempFor(prev)
        try {
            // Copying into a temp and then moving it means the .previous file is never seen
            // half-copied.
            target.copyTo(temp, overwrite = true)
            if (!move(temp, prev)) throw IOException("${prev.name} not replaced")
        } finally { temp.delete() }
    }

    /** Run [block] holding the per-[target] lock. Reentrant on the same thread. */
    fun <T> locked(target: File, block: () -> T): T {
        val key = keyOf(target)
        // Deregister on exactly the last release so the map holds live turns only. The
        // count taken in the same compute() serializes against a concurrent holder: it
        // cannot observe an entry that is about to die.
        val turn = turns.compute(key) { _, existing -> (existing ?: Turn()).also { it.holders++ } }!!
        turn.lock.lock()
        try {
            return block()
        } finally {
            turn.lock.unlock()
            // Returning null removes the entry. This only happens when no other holder or waiter
            // still counts on it.
            turns.computeIfPresent(key) { _, held -> held.also { it.holders-- }.takeIf { it.holders > 0 } }
        }
    }

    /** Does some holder or waiter still hold a turn on [target]? */
    internal fun inTurn(target: File): Boolean = turns.containsKey(keyOf(target))

    /**
     * The turn key. Canonical spelling so `./x` and `x`, or a `..` hop, cannot lock one
     * file twice; a path that cannot be canonicalized is spelled absolutely.
     */
    private fun keyOf(target: File): String = try {
        // Canonicalization resolves symlinks too, so two links to one file share a lock.
        target.canonicalPath
    } catch (_: IOException) {
        target.absolutePath
    }
}
