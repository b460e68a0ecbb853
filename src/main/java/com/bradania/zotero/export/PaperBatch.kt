package com.bradania.zotero.export

import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PdfiumEngine
import java.io.File
import java.util.concurrent.CancellationException
import java.util.concurrent.Executors
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.ExecutorCoroutineDispatcher
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.asCoroutineDispatcher
import kotlinx.coroutines.currentCoroutineContext
import kotlinx.coroutines.ensureActive
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * The scaffolding shared by every "run an extraction over several papers, write the results to a
 * folder, and report what happened" flow.
 *
 * It runs the batch on a single worker thread, keeps a per-paper success-or-failure [Tally] so a
 * single bad paper never aborts the run, publishes a reactive [progress], and — after every
 * paper — rewrites an `index.md` so the output stays navigable mid-run and after a cancel.
 *
 * Subclasses supply only what differs: [extract], the [BatchPaper] list, and the index/companion
 * wording ([indexMarkdown], [writeCompanions]).
 *
 * @param scope the scope [start] launches the run in.
 */
abstract class PaperBatch<R>(private val scope: CoroutineScope) {
  /** One extracted paper: its input, and whatever the subclass produced (null on failure). */
  data class Row<R>(val paper: BatchPaper, val result: R?)

  /** Papers in input order, as settled so far — thread-safe, since extraction and the on-disk
   *  index run on different coroutines. */
  class Tally<R>(val dir: File) {
    private val rows = ArrayList<Row<R>>()

    @Synchronized fun add(row: Row<R>) {
      rows += row
    }

    /**
     * A copy, so the index writer reads a stable list while extraction keeps adding rows.
     */
    @Synchronized fun snapshot(): List<Row<R>> = rows.toList()

    /**
     * Built from a snapshot, so rows added later never change an outcome already handed out.
     */
    fun outcome(cancelled: Boolean): Outcome<R> = Outcome(dir, snapshot(), cancelled)
  }

  /**
   * The result of one finished batch: the output folder, every paper as it settled (input
   * order — see [Row.result]), and how it ended.
   */
  class Outcome<R>(val dir: File, val rows: List<Row<R>>, val cancelled: Boolean) {
    /** The rows that produced a result. */
    val done: List<Row<R>>
      get() = rows.filter { it.result != null }

    /** The papers that produced a folder. */
    val papers: Int
      get() = done.size

    /** Titles of the papers that produced nothing, in input order. */
    val failed: List<String>
      get() = rows.filter { it.result == null }.map { it.paper.title }

    /**
     * Every row is either done or failed, so this is true only when no row was recorded.
     */
    fun isEmpty(): Boolean = papers == 0 && failed.isEmpty()
  }

  /** A running progress snapshot: [done] of [total] papers settled; [title] is the paper in
   *  flight (null between papers). */
  data class Progress(val done: Int, val total: Int, val title: String?)

  /** The running batch's progress, or null when idle. */
  var progress: Progress? by mutableStateOf(null)
    internal set

  /** The last finished batch, shown until the caller dismisses it. */
  var outcome: Outcome<R>? by mutableStateOf(null)
    internal set

  private var job: Job? = null

  /** The scope coverage of the current batch; set by [start]. */
  protected var runScope: Analytics.ExportScope = Analytics.ExportScope.BATCH
    private set

  val running: Boolean
    get() = progress != null

  /** The index's filename. */
  protected open val indexFileName: String = "index.md"

  /**
   * Launches the run in [scope] with observable progress. Returns false — without launching —
   * when a run is already in flight. [coverage] becomes this run's [runScope].
   */
  fun start(
      papers: List<BatchPaper>,
      dir: File,
      coverage: Analytics.ExportScope = Analytics.ExportScope.BATCH,
  ): Boolean {
    if (running) return false
    runScope = coverage
    progress = Progress(0, papers.size, null)
    outcome = null
    val tally = Tally<R>(dir)
    job =
        scope.launch {
          val result =
              try {
                // prepare runs inside the launched coroutine, so its exceptions and cancellation
                // land in the catches below.
                run(prepare(papers), dir, tally) { done, total, title ->
                  progress = Progress(done, total, title)
                }
              } catch (_: CancellationException) {
                // Cancelled: report whatever was gathered so far.
                tally.outcome(cancelled = true)
              } catch (e: Exception) {
                // Only the exception's class is logged, never its message.
                warn("batch failed: ${e::class.simpleName}")
                tally.outcome(cancelled = false)
              } finally {
                // Clearing progress makes running false, so a new start is accepted from here on.
                // Outcome is set only after this, so briefly both progress and outcome are null.
                progress = null
                job = null
              }
          outcome = result
          outcome?.let { finished(it) }
        }
    return true
  }

  /** Requests cooperative cancellation; papers gathered so far stay on disk and are reported. */
  fun cancel() {
    job?.cancel()
  }

  /** Clears a finished outcome once the caller has shown it. */
  fun dismiss() {
    outcome = null
  }

  /**
   * Runs [papers] on the batch's worker thread, writing the output under [dir] and, after every
   * paper and once at the end, refreshing the index from [tally] through [indexMarkdown] so an
   * interrupted run still leaves a navigable index. A per-paper failure is tallied and the batch
   * moves on; cancellation stops the batch, but the index is still written before it rethrows.
   * A failure writing the index itself is tolerated (companion files get the same tolerance).
   */
  suspend fun run(
      papers: List<BatchPaper>,
      dir: File,
      tally: Tally<R> = Tally<R>(dir),
      onProgress: (done: Int, total: Int, title: String?) -> Unit = { _, _, _ -> },
  ): Outcome<R> =
      withContext(batchDispatcher) {
        // Created on the IO dispatcher.
        withContext(Dispatchers.IO) { dir.mkdirs() }
        // Computed once over the whole list, so stems[i] stays paired with papers[i] and duplicate
        // stems are resolved across the batch.
        val stems = uniqueStems(papers)
        begin()
        try {
          papers.forEachIndexed { i, paper ->
            ensureActive()
            // Reports i papers settled while paper i is in flight; the final call below reports
            // total of total with no title.
            onProgress(i, papers.size, paper.title)
            val result = extractSafely(paper, dir, stems[i])
            tally.add(Row(paper, result))
            // With 3 papers the index is written 3 times here plus once in the finally, 4 in all,
            // each from a fresh snapshot.
            writeIndex(tally)
          }
          onProgress(papers.size, papers.size, null)
        } finally {
          // Always leave an index behind — complete, or the partial state a cancel reports.
          // Non-cancellable, because that cancel may be exactly what got us here and must not
          // skip the final write.
          withContext(NonCancellable) { writeIndex(tally) }
          // Runs after the final index write, on success, cancel or failure alike.
          end()
        }
        // Reached only when every paper was visited; a cancel leaves through the finally, and
        // start's catch builds the cancelled outcome from the same tally.
        tally.outcome(cancelled = false)
      }

  /** Extracts one paper; an exception or an OOM becomes a null result, cancellation is
   *  rethrown so [run] stops. */
  private suspend fun extractSafely(paper: BatchPaper, dir: File, name: String): R? =
      try {
        currentCoroutineContext().ensureActive()
        extractFromFile(paper, dir, name)
      } catch (e: CancellationException) {
        // Kotlin's CancellationException is this same class on the JVM, so it must be rethrown
        // before the Exception catch below; otherwise a cancel would be logged as a failed paper
        // and the loop would keep going.
        throw e
      } catch (e: Exception) {
        warn("paper failed: ${e::class.simpleName}")
        null
      } catch (e: OutOfMemoryError) {
        warn("paper failed: out of memory")
        null
      }

  /** Opens [paper]'s file read-only, hands the opened document to [extract], and closes the
   *  document afterwards. */
  protected open suspend fun extractFromFile(paper: BatchPaper, dir: File, name: String): R {
    val descriptor =
        withContext(Dispatchers.IO) {
          ParcelFileDescriptor.open(paper.file, ParcelFileDescriptor.MODE_READ_ONLY)
        }
    val doc =
        try {
          PdfiumEngine.open(descriptor)
        } catch (e: Throwable) {
          runCatching { descriptor.close() }
          throw e
        }
    return try {
      extract(doc, paper, dir, name)
    } finally {
      doc.close()
    }
  }

  /** Called once before any paper is touched. */
  protected open fun begin() {}

  /** Tears down whatever [begin] set up, after the last paper and the final index write have
   *  finished. */
  protected open fun end() {}

  /** Extracts one paper from the open [doc] into [dir] under its stem [name]; an exception or
   *  an OOM becomes a failure, cancellation is rethrown so [run] stops. */
  protected abstract suspend fun extract(
      doc: OpenPdfDocument,
      paper: BatchPaper,
      dir: File,
      name: String,
  ): R

  /** Input decoration before the run. */
  protected open suspend fun prepare(papers: List<BatchPaper>): List<BatchPaper> = papers

  /** Called once the batch has settled. */
  protected open fun finished(outcome: Outcome<R>) {}

  /** The batch outcome for [rows] as of some point in the run — complete, or the partial state
   *  an index written mid-run reflects — with each folder reachable relative to [dir]. */
  protected abstract fun indexMarkdown(rows: List<Row<R>>, dir: File): String

  /** Writes files that sit beside `index.md` but outside the stem folders. Called after every
   *  index write, so it must stay idempotent. */
  protected open suspend fun writeCompanions(rows: List<Row<R>>, dir: File) {}

  internal suspend fun writeIndex(tally: Tally<R>) {
    val rows = tally.snapshot()
    val markdown = indexMarkdown(rows, tally.dir)
    // A failed index write is tolerated.
    withContext(Dispatchers.IO) {
      // runCatching swallows the failure, so companion files are still attempted.
      runCatching { File(tally.dir, indexFileName).writeText(markdown) }
    }
    try {
      writeCompanions(rows, tally.dir)
    } catch (e: CancellationException) {
      throw e
    } catch (e: Exception) {
      // Only the exception's class is logged, never its message.
      warn("companion files failed: ${e::class.simpleName}")
    }
  }

  companion object {
    private const val TAG = "BradaniaExport"

    /** The single low-priority daemon thread every batch runs on. */
    private val batchDispatcher: ExecutorCoroutineDispatcher =
        Executors.newSingleThreadExecutor { task ->
              Thread(task, "bradania-paper-batch").apply {
                // A daemon thread does not keep the process alive on its own.
                isDaemon = true
                // NORM_PRIORITY is 5, so this thread runs at 3.
                priority = Thread.NORM_PRIORITY - 2
              }
            }
            .asCoroutineDispatcher()

    private fun warn(message: String) {
      // Wrapped so a logging failure never becomes a paper or batch failure.
      runCatching { Log.w(TAG, message) }
    }

    /** The titles of every paper that failed, listed under [heading]; empty when all of them
     *  extracted. */
    fun failedMarkdown(rows: List<Row<*>>, heading: String): String {
      val failed = rows.filter { it.result == null }.map { it.paper.title }
      // Empty when nothing failed, so callers can append the result unconditionally.
      return if (failed.isEmpty()) "" else "\n" + Markdown.heading(2, heading) + Markdown.list(failed)
    }
  }
}
