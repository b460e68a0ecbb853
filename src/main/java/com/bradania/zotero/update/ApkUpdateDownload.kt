package com.bradania.zotero.update

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.edition.BradaniaEdition
import java.io.File
import java.io.FileOutputStream
import java.io.IOException
import java.security.MessageDigest
import java.util.Locale
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.isActive
import kotlinx.coroutines.launch
import okhttp3.OkHttpClient
import okhttp3.Request

/**
 * The resumable download of the update APK for one [version] (see [ApkUpdateArtifact]). The bytes
 * land in `<cache root>/<version>/`, a stopped download resumes from what is on disk, and the file
 * is checked against its published SHA-256 before it counts as [State.Ready]. [start] also hands
 * the download to the foreground worker through [enqueue]; [analytics] hears each Ready or Failed
 * end with its duration in milliseconds.
 */
class ApkUpdateDownload(
    val version: String,
    private val edition: BradaniaEdition,
    private val cacheRootProvider: () -> File,
    private val availableBytes: (File) -> Long,
    private val enqueue: () -> Unit,
    private val analytics: (state: State, durationMillis: Long) -> Unit,
    private val http: OkHttpClient = OkHttpClient.Builder()
        .connectTimeout(15, TimeUnit.SECONDS)
        .readTimeout(30, TimeUnit.SECONDS)
        .build(),
) {
    /** Where the download stands. */
    sealed class State {
        object Idle : State()
        data class Downloading(val done: Long, val total: Long, val bytesPerSecond: Long) : State()
        data class Verifying(val done: Long, val total: Long) : State()
        data class Paused(val done: Long, val total: Long) : State()
        data class Ready(val file: File) : State()
        /** [needed] and [available] are the bytes a [Reason.SPACE] failure lacked room for. */
        data class Failed(val reason: Reason, val needed: Long = 0, val available: Long = 0) : State()
    }

    /** Why a download failed. */
    enum class Reason { NETWORK, SPACE, CORRUPT, DISK }

    private val directory: File get() = File(cacheRootProvider(), version)
    private val apk: File get() = File(directory, ApkUpdateArtifact.fileName(edition, version))
    private val partial: File get() = File(directory, apk.name + ".part")

    /** The state Compose observes; a verified APK from an earlier run is Ready at once. */
    var state: State by mutableStateOf(if (apk.isFile) State.Ready(apk) else State.Idle)
        private set

    /** Whether the user put a Ready download's prompt away. */
    var readyDismissed: Boolean by mutableStateOf(false)

    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO)
    private var job: Job? = null

    /** True while bytes are being fetched or checked. */
    val active: Boolean get() = job?.isActive == true

    /** Starts or resumes the download; a running or finished one is left as it is. */
    @Synchronized
    fun start() {
        if (active || state is State.Ready) return
        state = State.Downloading(partial.length(), 0L, 0L)
        val startedAt = System.currentTimeMillis()
        job = scope.launch {
            val end = fetch()
            publish(end)
            analytics(end, System.currentTimeMillis() - startedAt)
        }
        // The worker keeps the process in the foreground while the bytes come in.
        enqueue()
    }

    /** Stops the download and keeps what arrived, so [start] resumes it. */
    @Synchronized
    fun cancel() {
        val running = job ?: return
        job = null
        running.cancel()
        val now = state
        if (now is State.Downloading) state = State.Paused(partial.length(), now.total)
        if (now is State.Verifying) state = State.Paused(now.done, now.total)
    }

    /** Sets [next] unless [cancel] stopped the job that reached it. */
    private suspend fun publish(next: State) {
        val context = currentCoroutineContext()
        synchronized(this) { if (context.isActive) state = next }
    }

    /** Fetches the rest of the APK and checks it; the end state (Ready or Failed). */
    private suspend fun fetch(): State {
        if (!directory.isDirectory && !directory.mkdirs()) return State.Failed(Reason.DISK)
        val expected = try {
            get(ApkUpdateArtifact.checksumUrl(edition, version), 0L) { response ->
                response.body.string().trim().substringBefore(' ').lowercase(Locale.ROOT)
            }
        } catch (e: IOException) {
            return State.Failed(Reason.NETWORK)
        }
        var done = partial.length()
        val total = try {
            get(ApkUpdateArtifact.url(edition, version), done) { response ->
                // A server that ignores the range sends the whole file again.
                if (response.code != 206) done = 0L
                val total = done + response.body.contentLength()
                val room = availableBytes(directory)
                if (room in 0 until total - done) return State.Failed(Reason.SPACE, total - done, room)
                val output = try {
                    FileOutputStream(partial, done > 0)
                } catch (e: IOException) {
                    return State.Failed(Reason.DISK)
                }
                output.use { out ->
                    val input = response.body.byteStream()
                    val buffer = ByteArray(64 * 1024)
                    val startedAt = System.nanoTime()
                    val startedWith = done
                    while (true) {
                        currentCoroutineContext().ensureActive()
                        val read = input.read(buffer)
                        if (read < 0) break
                        try {
                            out.write(buffer, 0, read)
                        } catch (e: IOException) {
                            return State.Failed(Reason.DISK)
                        }
                        done += read
                        val seconds = (System.nanoTime() - startedAt) / 1e9
                        val speed = if (seconds > 0) ((done - startedWith) / seconds).toLong() else 0L
                        publish(State.Downloading(done, total, speed))
                    }
                }
                total
            }
        } catch (e: IOException) {
            // A part file that is already whole gets a 416 for its range; it is checked as it stands.
            if (done == 0L || e.message != "http 416") return State.Failed(Reason.NETWORK)
            partial.length()
        }
        publish(State.Verifying(done, total))
        if (sha256(partial) != expected) {
            // A corrupt file is dropped, so the retry fetches it whole.
            partial.delete()
            return State.Failed(Reason.CORRUPT)
        }
        return if (partial.renameTo(apk)) State.Ready(apk) else State.Failed(Reason.DISK)
    }

    /** GETs [url] from byte [from] on and reads the answer with [read]; throws on a failed answer. */
    private inline fun <T> get(url: String, from: Long, read: (okhttp3.Response) -> T): T {
        val request = Request.Builder().url(url)
            .apply { if (from > 0) header("Range", "bytes=$from-") }
            .build()
        return http.newCall(request).execute().use { response ->
            if (!response.isSuccessful) throw IOException("http ${response.code}")
            read(response)
        }
    }

    /** The lowercase-hex SHA-256 of [file]. */
    private fun sha256(file: File): String {
        val digest = MessageDigest.getInstance("SHA-256")
        file.inputStream().use { input ->
            val buffer = ByteArray(64 * 1024)
            while (true) {
                val read = input.read(buffer)
                if (read < 0) break
                digest.update(buffer, 0, read)
            }
        }
        return digest.digest().joinToString("") { "%02x".format(it) }
    }
}
