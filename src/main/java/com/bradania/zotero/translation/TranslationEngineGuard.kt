package com.bradania.zotero.translation

import java.io.File
import java.time.Instant

/**
 * Turns a native crash (SIGSEGV, OOM-kill, abort in the llama.cpp decode path) into
 * a diagnosed stop instead of an unbounded retry loop.
 *
 * The crash is invisible from inside the process — a segfault in the native layer
 * kills it before any Java code runs. So before handing control to native code we
 * write a marker recording which step is about to run, when, and in which process.
 * The marker is only removed when the step returns or throws; if the process
 * dies in between it survives. On the next launch its presence *is* the record of
 * the death, and it is moved aside and used to mark the engine stopped, so the next
 * run cannot begin blindly.
 *
 * This cannot prevent the crash; it only stops it from recurring on every run.
 */
internal object TranslationEngineGuard {

    /**
     * Where the markers live. Injected rather than reached for, so this stays free
     * of Android types. Null leaves the step to run unguarded.
     */
    @Volatile
    var directory: () -> File? = { null }

    /**
     * Both files share one directory, so the startup check can move one into the other.
     */
    private fun marker(): File? = directory()?.let { File(it, "engine-running.json") }

    private fun stopFile(): File? = directory()?.let { File(it, "engine-stopped.json") }

    /** Call once at launch: a surviving marker means the previous run died here. */
    fun checkAtStartup() {
        val running = marker() ?: return
        // No marker means the last guarded step returned or threw normally.
        if (!running.isFile) return
        runCatching {
            // If the copy fails, the delete is skipped and the marker stays to be handled on the
            // next launch.
            stopFile()?.writeText(running.readText())
            running.delete()
        }
    }

    /** True once a run has died in native code, until [retry] is called. */
    val stopped: Boolean get() = stopFile()?.isFile == true

    /** What the last fatal run was doing, for telling the user rather than retrying. */
    fun stoppedDetail(): String? =
        runCatching { stopFile()?.takeIf { it.isFile }?.readText() }.getOrNull()

    /** Let the engine run again. */
    fun retry() {
        // If deletion fails, the error is swallowed and the engine stays stopped.
        runCatching { stopFile()?.delete() }
    }

    /**
     * Runs a step that may hit native code, leaving a marker for its duration.
     *
     * A Java exception is **not** a crash: the marker is removed and the exception
     * passes on, so only a death that no `finally` survives leaves a record.
     */
    fun <T> guarded(step: String, block: () -> T): T {
        // This is checked before any marker is written, so a stopped engine never reaches native
        // code.
        if (stopped) {
            val detail = stoppedDetail() ?: "no record"
            throw LlamaTranslator.Failure("the engine is stopped after a crash: $detail")
        }
        val running = marker() ?: return block()
        // A failed marker write is ignored, and the step then runs with no record.
        runCatching {
            running.parentFile?.mkdirs()
            running.writeText(
                """{"step":"$step","at":"${Instant.now()}","pid":${android.os.Process.myPid()}}""",
            )
        }
        return try {
            block()
        } catch (t: Throwable) {
            // Catching Throwable also clears the marker for Errors. Only a process death skips
            // both deletes.
            runCatching { running.delete() }
            throw t
        }.also {
            runCatching { running.delete() }
        }
    }
}
