/*
 * Downloads one translation model file over OkHttp into a directory, appending to a .part file
 * across pauses, checking its size and optional SHA-256, then replacing the installed file
 * atomically. start() launches run() on a private coroutine scope. run() checks free space,
 * fetch() streams bytes with a Range request, and verifyAndInstall() hashes and swaps the file.
 * Every state change from a worker goes through publish(), which drops updates from a job that has
 * since been cancelled or replaced, so cancel() and remove() always win. Callers watch state and
 * removing, and the constructor callbacks let the owner release the engine and react to installs
 * and removals.
 */
package com.bradania.zotero.translation

import android.util.Log
import com.bradania.zotero.ui.singletonStateOf
import com.bradania.zotero.util.AtomicFiles
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.concurrent.TimeUnit
import kotlin.coroutines.coroutineContext
import kotlinx.coroutines.CoroutineDispatcher
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.CoroutineStart
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.job
import kotlinx.coroutines.launch
import okhttp3.Call
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * Downloads a translation model, resumes an interrupted download from its .part file instead of
 * starting again, verifies it, and swaps it in atomically.
 *
 * Every failure carries a [Reason] the UI can show.
 */
class TranslationModelDownload(
    /** Which translation model this downloads — invariant for the object. */
    val model: TranslationModel,
    private val directory: () -> File,
    private val freeSpace: (File) -> Long,
    private val releaseEngine: () -> Unit,
    private val modelChanged: () -> Unit,
    private val setChanging: (Boolean) -> Unit,
    private val afterInstall: () -> Unit,
    private val schedule: () -> Unit = {},
    private val http: OkHttpClient = defaultClient,
    dispatcher: CoroutineDispatcher = Dispatchers.IO,
) {
    // Progress is counted in bytes, and total is the catalog size from approximateBytes, not a
    // length reported by the server.
    sealed interface State {
        data object Absent : State
        data class Downloading(val done: Long, val total: Long) : State
        data class Paused(val done: Long, val total: Long) : State
        data class Verifying(val done: Long, val total: Long) : State
        data object Installed : State
        /**
         * needed and available are filled only for SPACE, and httpStatus only for an unexpected
         * HTTP answer; otherwise these fields keep their default of 0.
         */
        data class Failed(
            val reason: Reason,
            val done: Long = 0,
            val total: Long = 0,
            /** Bytes required for the download, including [SPACE_MARGIN]. */
            val needed: Long = 0,
            val available: Long = 0,
            val httpStatus: Int = 0,
        ) : State
    }

    // NETWORK covers I/O errors and unusable HTTP answers, SPACE too little free space, CORRUPT a
    // wrong size or hash, and DISK a write or swap that failed for another reason.
    enum class Reason { NETWORK, SPACE, CORRUPT, DISK }

    // State starts from what is on disk, so a new object reports Installed or Paused without any
    // download having run in it.
    private val stateHolder = singletonStateOf<State>(initialState())
    private val removingHolder = singletonStateOf(false)

    val state: State get() = stateHolder.value
    val removing: Boolean get() = removingHolder.value

    private fun setState(value: State) {
        stateHolder.value = value
    }

    private fun setRemoving(value: Boolean) {
        removingHolder.value = value
    }

    /** The running download, if any. */
    @Volatile
    private var job: Job? = null

    // Read by cancel() outside the lock and written by the worker, hence volatile; cancelling it
    // unblocks an execute() or read() that coroutine cancellation alone cannot interrupt.
    @Volatile
    private var call: Call? = null

    // The SupervisorJob keeps one failed download from cancelling the scope, so later start() and
    // removeAsync() calls can still launch.
    private val scope = CoroutineScope(SupervisorJob() + dispatcher)
    // Guards the job field together with state transitions, so publish(), start() and cancel()
    // cannot interleave.
    private val lock = Any()

    val active: Boolean get() = job?.isActive == true

    // Both paths are rebuilt from directory() on every access, so they follow that directory if it
    // changes.
    private val part: File get() = File(directory(), model.fileName + ".part")
    private val target: File get() = File(directory(), model.fileName)

    private fun initialState(): State = when {
        target.isFile -> State.Installed
        // An empty .part counts as Absent. A 120,000,000-byte .part of a model listed at
        // 500,000,000 bytes shows as Paused(120000000, 500000000).
        part.isFile && part.length() > 0 -> State.Paused(part.length(), model.approximateBytes)
        else -> State.Absent
    }

    /** A .part left behind when the process died is a paused download, whether or not anyone has
     *  looked at it since. */
    fun refresh() {
        val running = job?.isActive ?: false
        // While a download runs or a removal is in progress, the in-memory state is kept, because
        // the files on disk are mid-change.
        if (!running && !removing) setState(initialState())
    }

    /** Resume when a .part exists, start when it does not — the distinction the user should not
     *  have to make. */
    fun start() {
        synchronized(lock) {
            // Does nothing while a job runs, while removing, or once installed, so repeated calls
            // cannot start two writers on one .part.
            if (job?.isActive == true || removing || state is State.Installed) return
            val total = model.approximateBytes
            val done = part.takeIf { it.isFile }?.length() ?: 0L
            setState(State.Downloading(done, total))
            // The job is assigned while the lock is still held. A worker that reaches publish()
            // first blocks on the lock and then finds itself as the current job, so its update is
            // kept.
            job = scope.launch(start = CoroutineStart.LAZY) { run(total, coroutineContext.job) }.also { it.start() }
        }
        schedule()
    }

    /** Pausing is cancelling, and the .part is what makes that mean something: the next start()
     *  picks up where this one stopped. */
    fun cancel() {
        synchronized(lock) {
            if (job?.isActive != true) return
            job?.cancel()
            job = null
            // Clearing job first turns any later publish() from the old worker into a no-op, so
            // this Paused or Absent state survives that worker's last progress or failure.
            setState(part.length().let { if (it > 0) State.Paused(it, model.approximateBytes) else State.Absent })
        }
        // Cancelling the HTTP call breaks the worker out of a blocking read; the IOException that
        // follows is caught in run() but not published.
        call?.cancel()
    }

    // Returns at once when no download has been started.
    suspend fun join() {
        job?.join()
    }

    /**
     * Synchronous: cancels any download, unloads the engine and deletes the model files.
     * Returns whether the files are gone.
     */
    fun remove(): Boolean {
        cancel()
        // removing blocks start(), refresh() and removeAsync() until the finally clause clears it.
        setRemoving(true)
        setChanging(true)
        try {
            runCatching { releaseEngine() }.onFailure { logw("engine release failed: ${it.message}") }
            // Deletion can fail for a moment; retry a few times before giving up.
            var gone = false
            // Makes up to 20 attempts 100 ms apart, so a stuck file gives up after about two
            // seconds; this sleeps the calling thread, which is why removeAsync() exists.
            for (attempt in 0 until DELETE_ATTEMPTS) {
                gone = (!target.exists() || target.delete()) &&
                    (!part.exists() || part.delete())
                if (gone) break
                Thread.sleep(DELETE_RETRY_MILLIS)
            }
            // If either file remains, the state is read back from what is left on disk.
            synchronized(lock) { setState(if (gone) State.Absent else initialState()) }
            if (gone) logi("model removed") else logw("model file would not go")
            return gone
        } finally {
            setChanging(false)
            setRemoving(false)
            modelChanged()
        }
    }

    /** Runs [remove] off the caller's thread and reports the result to [onDone]. */
    fun removeAsync(onDone: (Boolean) -> Unit = {}) {
        if (removing) return
        // remove() and onDone both run on the scope's dispatcher, not on the caller's thread.
        scope.launch { onDone(remove()) }
    }

    private suspend fun run(total: Long, owner: Job) {
        try {
            val dir = directory().also { it.mkdirs() }
            val have = part.takeIf { it.isFile }?.length() ?: 0L
            var done = if (have > total) {
                // A .part bigger than the model it was meant to be is not a .part.
                part.delete()
                0L
            } else have

            // When the .part already holds total bytes, the fetch is skipped and the file goes
            // straight to verification.
            if (done < total) {
                val needed = (total - done) + SPACE_MARGIN
                val free = freeSpace(dir)
                // A negative free-space figure falls outside the range and skips the check. With
                // total 500,000,000 and done 100,000,000, needed is 600,000,000, so 550,000,000
                // free fails with SPACE.
                if (free in 0..<needed) {
                    publish(owner, State.Failed(Reason.SPACE, done, total, needed, free))
                    return
                }
                // When fetch() returns false, it has already published its own failure.
                if (!fetch(done, total, owner)) return
            }

            verifyAndInstall(total, owner)
        } catch (e: IOException) {
            logw("download failed: ${e.javaClass.simpleName}: ${e.message}")
            publish(owner, State.Failed(Reason.NETWORK, part.length(), total))
        } finally {
            // Cleared on exit only while this worker is still the current job, so a worker left
            // over from a cancelled download cannot clear the call of the one that replaced it.
            synchronized(lock) { if (job === owner) call = null }
        }
    }

    private suspend fun fetch(from: Long, total: Long, owner: Job): Boolean {
        // With 1,000 bytes already in the .part, the request carries Range: bytes=1000-; a fresh
        // download sends no Range header.
        val request = Request.Builder()
            .url(model.downloadUrl)
            .apply { if (from > 0) header("Range", "bytes=$from-") }
            .get()
            .build()

        val active = http.newCall(request).also { call = it }
        // Covers a cancel() that came before call was set: the call is cancelled here, so
        // execute() fails at once.
        if (!owner.isActive) active.cancel()

        active.execute().use { response ->
            val resumed: Boolean
            // 200 means the server ignored the range and the file restarts from zero; a 206 must
            // start exactly at from.
            when (response.code) {
                200 -> resumed = false
                206 -> {
                    // Takes the start offset from a header such as bytes 1000-4999/5000. A missing
                    // or malformed header yields null, which never equals from.
                    val offset = Regex("""bytes (\d+)-""").find(response.header("Content-Range").orEmpty())
                        ?.groupValues?.get(1)?.toLongOrNull()
                    if (offset != from) {
                        // The server answered with some other range; appending would corrupt the file.
                        publish(owner, State.Failed(Reason.NETWORK, from, total, httpStatus = 206))
                        return false
                    }
                    resumed = true
                }
                // Returning true hands the .part to verifyAndInstall(), whose size and hash checks
                // decide whether it really was whole.
                416 -> return true // "we already have it all" — the .part was whole all along
                else -> {
                    publish(owner, State.Failed(Reason.NETWORK, from, total, httpStatus = response.code))
                    return false
                }
            }

            // Opening the stream without append on a 200 truncates the old .part, so the count
            // starts at 0.
            var written = if (resumed) from else 0L
            var lastEmitted = 0L
            val buffer = ByteArray(BUFFER)
            response.body!!.byteStream().use { input ->
                FileOutputStream(part, resumed).use { output ->
                    while (true) {
                        // Lets cancellation stop the loop between reads.
                        coroutineContext.ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        try {
                            output.write(buffer, 0, read)
                        } catch (full: IOException) {
                            // The disk filling under us is the same situation SPACE guards against
                            // up front — name it the same way, and don't leave the .part unflushed.
                            runCatching { output.flush() }
                            // A write failure counts as SPACE only when the bytes still to come
                            // exceed the free space, with no margin in that comparison; needed
                            // still adds SPACE_MARGIN. Otherwise, or when free space is negative,
                            // it is DISK.
                            val free = freeSpace(directory())
                            publish(
                                owner,
                                if (free in 0..<(total - written)) {
                                    State.Failed(Reason.SPACE, written, total, (total - written) + SPACE_MARGIN, free)
                                } else {
                                    State.Failed(Reason.DISK, written, total)
                                },
                            )
                            return false
                        }
                        written += read
                        // Publishes about every 8 MiB and once on reaching total, instead of once
                        // per 64 KiB buffer.
                        if (written - lastEmitted >= PROGRESS_STEP || written == total) {
                            lastEmitted = written
                            publish(owner, State.Downloading(written, total))
                        }
                    }
                }
            }

            // Publishes a final count even when the stream ended short of total;
            // verifyAndInstall() then rejects the wrong size.
            publish(owner, State.Downloading(written, total))
            return true
        }
    }

    private suspend fun verifyAndInstall(total: Long, owner: Job) {
        val size = part.length()
        if (size != total) {
            logw("downloaded $size bytes, the catalog says $total")
            // Resume only ever appends, so a .part of the wrong size is thrown away.
            part.delete()
            publish(owner, State.Failed(Reason.CORRUPT, 0, total))
            return
        }

        publish(owner, State.Verifying(0, total))
        val expected = model.sha256
        // A model without a sha256 is installed on its size alone.
        if (expected != null) {
            val digest = MessageDigest.getInstance("SHA-256")
            val buffer = ByteArray(BUFFER)
            var read = 0L
            var sinceLastEmit = 0L
            part.inputStream().use {
                while (true) {
                    coroutineContext.ensureActive()
                    val n = it.read(buffer)
                    if (n < 0) break
                    digest.update(buffer, 0, n)
                    read += n
                    sinceLastEmit += n
                    // Report progress so a long hash doesn't look frozen.
                    if (sinceLastEmit >= PROGRESS_STEP) {
                        sinceLastEmit = 0
                        publish(owner, State.Verifying(read, total))
                    }
                }
            }
            // Each byte becomes two lowercase hex digits, giving 64 characters that are compared
            // to expected ignoring case.
            val actual = digest.digest().joinToString("") { "%02x".format(it) }
            if (!actual.equals(expected, ignoreCase = true)) {
                logw("SHA-256 mismatch: $actual")
                part.delete()
                publish(owner, State.Failed(Reason.CORRUPT, 0, total))
                return
            }
        }

        // setChanging(true) brackets the engine release and the file swap, and the finally clause
        // clears it even when the swap throws.
        setChanging(true)
        try {
            if (target.exists()) {
                // Release the loaded engine before the file it uses is replaced.
                runCatching { releaseEngine() }
            }
            // A false result is published as DISK with the verified size.
            if (!AtomicFiles.replace(part, target)) {
                publish(owner, State.Failed(Reason.DISK, size, total))
                return
            }
        } finally {
            setChanging(false)
        }

        // State is published before modelChanged() and afterInstall(). A failure inside
        // afterInstall() is swallowed, so it cannot turn a finished install into a failure.
        publish(owner, State.Installed)
        logi("model installed: ${model.id}")
        modelChanged()
        runCatching { afterInstall() }
    }

    private fun publish(owner: Job, next: State) {
        // Updates the state only when owner is still the current job and still active, so a worker
        // left over from a cancelled or replaced download cannot change it.
        synchronized(lock) { if (job === owner && owner.isActive) setState(next) }
    }

    companion object {
        /**
         * 8 MiB between progress updates, both while downloading and while hashing.
         */
        private const val PROGRESS_STEP = 8L * 1024 * 1024
        private const val BUFFER = 64 * 1024
        private const val DELETE_ATTEMPTS = 20
        private const val DELETE_RETRY_MILLIS = 100L

        /**
         * Created on first use and shared by every instance not given its own client. The read
         * timeout applies to each read, so a long download is not capped at 60 seconds.
         */
        private val defaultClient: OkHttpClient by lazy {
            OkHttpClient.Builder()
                .connectTimeout(15, TimeUnit.SECONDS)
                .readTimeout(60, TimeUnit.SECONDS)
                .build()
        }

        /**
         * Logging failures are swallowed, so a download never fails just because android.util.Log
         * cannot run.
         */
        private fun logi(message: String) {
            runCatching { Log.i(TAG, message) }
        }

        private fun logw(message: String) {
            runCatching { Log.w(TAG, message) }
        }

        private const val TAG = "BradaniaTranslate"

        /** Free space kept in reserve beyond the download itself. */
        const val SPACE_MARGIN = 200_000_000L
    }
}
