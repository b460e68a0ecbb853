package com.bradania.zotero.observability

import android.content.Context
import java.io.File
import java.time.Instant
import java.time.temporal.ChronoUnit
import java.util.concurrent.ExecutorService
import java.util.concurrent.Executors
import java.util.concurrent.TimeUnit

/** A small, durable text log. */
object DiagnosticLog {
    /** In-memory ring capacity. */
    const val MEMORY_CAPACITY = 400

    /** The persisted budget: past it the current file rotates to `.previous`. */
    const val BYTE_BUDGET = 256 * 1024L

    const val DIR_NAME = "diagnostics"

    /** The line marker of a real failure, what the report quotes out of the tail. */
    const val FAILURE_MARKER = "] ! "

    const val FILE_NAME = "diagnostics.log"
    const val PREVIOUS_SUFFIX = ".previous"

    /**
     * Guarded by its own monitor; every read and write of the tail goes through
     * synchronized(recent).
     */
    private val recent = ArrayDeque<String>()

    @Volatile
    private var directory: File? = null

    /**
     * Arms the persisted half: the internal `diagnostics/` dir under
     * [context]'s files dir. Left unset, the log stays memory-only.
     */
    fun init(context: Context) {
        // The first call wins; a later init with another context keeps the directory already set.
        if (directory == null) {
            directory = File(context.applicationContext.filesDir, DIR_NAME)
        }
    }

    /**
     * Appends one more line, to memory and, while persistence is armed, to
     * disk: `<instant> [category] message`, the instant truncated to seconds.
     * Both writes are bounded and never throw into the caller: a failure
     * costs a line, not the reader.
     */
    fun record(category: String, message: String) {
        // The stamp is taken before the lock, so under contention two lines can enter the tail out
        // of stamp order.
        val line = formatLine(Instant.now(), category, message)
        synchronized(recent) {
            recent.addLast(line)
            // Drops oldest first until at most MEMORY_CAPACITY remain, so the 401st line evicts
            // the first.
            while (recent.size > MEMORY_CAPACITY) {
                recent.removeFirst()
            }
        }
        // The observer runs on the caller's thread, and anything it throws is swallowed.
        runCatching { observer?.invoke(category, message) }
        val dir = directory ?: return
        // The outer guard covers execute refusing the task; the inner one covers a failed disk
        // write on the writer thread.
        runCatching {
            writer.execute {
                runCatching { appendLine(dir, line) }
            }
        }
    }

    /** A failure, the kind of line the report quotes out. */
    fun recordFailure(category: String, what: String, detail: String = "") {
        // The "! " prefix after formatLine's "] " is what makes FAILURE_MARKER match; any plain
        // record whose message starts with "! " matches too.
        record(category, "! $what" + if (detail.isEmpty()) "" else " · $detail")
    }

    /** A snapshot of the in-memory tail, oldest first. */
    fun tail(): List<String> = synchronized(recent) { recent.toList() }

    /**
     * Waits for the buffered disk writes to land. Best-effort with a bound:
     * a wedged write must not hang the caller.
     */
    fun flush(timeoutMillis: Long = 2_000L) {
        runCatching {
            // An empty task queued behind the pending writes: one thread runs them in order, so
            // its completion means they have landed. A timeout or interruption is swallowed.
            writer.submit {}.get(timeoutMillis, TimeUnit.MILLISECONDS)
        }
    }

    /** The durable half's directory, null before [init]. */
    val dir: File? get() = directory

    /** An optional listener told of each record: category plus message. */
    var observer: ((category: String, message: String) -> Unit)? = null

    /**
     * One thread keeps appends and rotation serialised. Daemon, so it never keeps the process
     * alive on exit.
     */
    private val writer = Executors.newSingleThreadExecutor { runnable ->
        Thread(runnable, "bradania-diagnostic-log").apply { isDaemon = true }
    }

    internal fun formatLine(at: Instant, category: String, message: String): String {
        val stamp = at.truncatedTo(ChronoUnit.SECONDS)
        // Newlines are flattened so each record stays one line for readLines and the failure
        // filter.
        return "$stamp [$category] ${message.replace('\n', ' ').replace('\r', ' ')}"
    }

    fun currentFile(dir: File): File = File(dir, FILE_NAME)
    fun previousFile(dir: File): File = File(dir, FILE_NAME + PREVIOUS_SUFFIX)

    /**
     * Appends one line to the persisted file, rotating when the byte
     * budget is passed. Runs on the log's own thread only.
     */
    internal fun appendLine(dir: File, line: String, byteBudget: Long = BYTE_BUDGET) {
        dir.mkdirs()
        val file = currentFile(dir)
        file.appendText(line + "\n")
        // Checked after the append, so the file can pass the budget by one line before it rotates.
        if (file.length() > byteBudget) {
            val previous = previousFile(dir)
            // Cleared first because File.renameTo onto an existing file can fail on some
            // platforms. At most two files stay on disk, about twice the budget.
            previous.delete()
            if (!file.renameTo(previous)) {
                // A file that will not rename is dropped rather than left
                // to grow without bound.
                file.delete()
            }
        }
    }

    /**
     * The report's log payload: the state of the log files, the failure lines
     * quoted out of [lines], then the last [MEMORY_CAPACITY] of [lines].
     */
    fun reportLines(lines: List<String>, dir: File?): List<String> = buildList {
        // Failures come from all of lines, so one older than the last MEMORY_CAPACITY lines still
        // gets quoted.
        val failures = failures(lines)
        val recent = lines.takeLast(MEMORY_CAPACITY)
        add("— log files —")
        addAll(logFileLines(dir))
        add("")
        add("— failures (${failures.size}) —")
        addAll(failures.ifEmpty { listOf("none") })
        add("")
        add("— recent log —")
        addAll(recent.ifEmpty { listOf("none") })
    }

    /**
     * The on-disk history, previous file first so the lines stay in time
     * order. Empty when nothing was ever persisted; an unreadable file
     * contributes nothing.
     */
    fun persistedLines(dir: File?): List<String> {
        if (dir == null) return emptyList()
        return listOf(previousFile(dir), currentFile(dir))
            .filter { it.isFile }
            .flatMap { file -> runCatching { file.readLines() }.getOrDefault(emptyList()) }
            .filter { it.isNotEmpty() }
    }

    /** The lines carrying [FAILURE_MARKER], in order. */
    fun failures(lines: List<String>): List<String> =
        lines.filter { it.contains(FAILURE_MARKER) }

    /**
     * The state of the durable half: one line per file (size, or that it is
     * missing), followed by an explanation when the current file is absent.
     * A missing directory yields a single explanatory line instead.
     */
    fun logFileLines(dir: File?): List<String> {
        if (dir == null) return listOf(
            "no log directory: the log was never initialised in this process",
        )
        val files = listOf(previousFile(dir), currentFile(dir))
        val report = files.map { file ->
            if (file.isFile) "${file.name}: ${file.length()} bytes" else "${file.name}: none"
        }
        // The explanation depends only on the current file; a lone previous file still gets it.
        return if (currentFile(dir).isFile) report
        else report + "no log on disk: nothing recorded since install, or the file was lost; only the in-memory tail below is available"
    }
}
