package com.bradania.zotero.translation

import com.bradania.zotero.embedding.LlamaEmbedder
import java.io.File
import java.time.Instant

/**
 * Guards the embedding engine against deaths that take the whole process with them.
 *
 * Before a guarded step a marker file is written, and it is removed once the step returns or throws.
 * A marker still there at the next start means the process died inside the step, which counts as a
 * strike. After [STRIKES_TO_STOP] consecutive strikes the engine is stopped until [retry].
 */
object EmbeddingEngineGuard {
  /** How many consecutive deaths leave the engine stopped. */
  internal const val STRIKES_TO_STOP = 2

  /**
   * Where the engine's marker and strike count live, if anywhere. Injected; while it yields null no
   * marker is written and no strikes are counted.
   */
  @Volatile
  var directory: () -> File? = { null }

  private fun marker(): File? = directory()?.let { File(it, "embedding-running.json") }
  private fun strikesFile(): File? = directory()?.let { File(it, "embedding-strikes.txt") }

  /** Consecutive engine deaths, read from the strikes file. A missing or unreadable count is zero. */
  private fun strikes(): Int = runCatching { strikesFile()?.takeIf { it.isFile }?.readText()?.trim()?.toInt() }.getOrNull() ?: 0

  private fun setStrikes(n: Int) {
    runCatching {
      val file = strikesFile() ?: return
      // Zero or less removes the file, which strikes() reads back as zero.
      if (n <= 0) file.delete() else {
        file.parentFile?.mkdirs()
        file.writeText(n.toString())
      }
    }
  }

  /**
   * A marker found here was not removed, so the previous run died inside a guarded step. It is cleared
   * and counted as a strike.
   */
  fun checkAtStartup() {
    val file = marker()?.takeIf { it.isFile } ?: return
    runCatching { file.delete() }
    // The strike counts even if the delete failed; a marker that stays would count again next
    // start.
    setStrikes(strikes() + 1)
  }

  /** Whether the engine has died too often in a row to be used again before [retry]. */
  val stopped: Boolean get() = strikes() >= STRIKES_TO_STOP

  /** Clears the strike count, so the engine may run again. */
  fun retry() = setStrikes(0)

  /**
   * Record this run, do the guarded work, and record it finished — so only an interrupted one leaves a
   * mark for the next start to read.
   *
   * At [stopped] the work is not done and [LlamaEmbedder.Failure] is thrown.
   *
   * If [block] throws, the marker is cleared before the throw: an exception is not a death.
   *
   * A finished `compute` step resets the strike count.
   */
  fun <T> guarded(step: String, block: () -> T): T {
    // Checked before any marker is written, so a stopped engine leaves no new mark and gains no
    // strike.
    if (stopped) throw LlamaEmbedder.Failure("the embedding engine is stopped after ${strikes()} deaths")

    // With no directory the work runs with no marker, and a finished compute resets nothing.
    val file = marker() ?: return block()
    // A marker that cannot be written is ignored; the work still runs, only unrecorded.
    runCatching {
      file.parentFile?.mkdirs()
      file.writeText("""{"step":"$step","at":"${Instant.now()}","pid":${android.os.Process.myPid()}}""")
    }
    return try {
      // Only a finished compute step clears the strikes; other steps that return leave the count
      // as it is.
      block().also { if (step == "compute") setStrikes(0) }
    } catch (e: Throwable) {
      // A marker left behind would read, at the next start, as a death that never happened.
      runCatching { file.delete() }
      throw e
    }.also { runCatching { file.delete() } }
  }
}
