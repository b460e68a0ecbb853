package com.bradania.zotero.reader

import android.content.ClipData
import android.content.ClipboardManager
import android.content.Context
import android.os.ParcelFileDescriptor
import android.util.Log
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.FileProvider
import com.bradania.zotero.R
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.requireFor
import com.bradania.zotero.export.BatchPaper
import com.bradania.zotero.export.Csv
import com.bradania.zotero.export.FigureTableExtractor
import com.bradania.zotero.export.freshDirectory
import com.bradania.zotero.export.localized
import com.bradania.zotero.export.safeStem
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.pdf.PdfiumEngine
import com.bradania.zotero.pdf.TableGrid
import com.bradania.zotero.reading.ReadingItem
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Figure and table exports for the reader: the whole paper as a zip of
 * figures and tables, or a single card's crop or cells, shared or copied.
 * Status and share are observable state for the host to render and hand on.
 */
class ReaderFigureExport(
  private val scope: CoroutineScope,
  private val appContext: Context?,
  private val paper: () -> OpenPaper?,
  private val pdfFile: File?,
  private val document: () -> OpenPdfDocument?,
  private val structure: ReaderStructure,
) {
  /** A finished export for the host to hand to a picker. */
  class Share(val file: File, val mimeType: String)

  data class Status(
    val text: String,
    val busy: Boolean = false,
    val failed: Boolean = false,
  )

  var status: Status? by mutableStateOf(null)
    private set

  var share: Share? by mutableStateOf(null)
    private set

  /**
   * True while the latest paper or card job is active.
   */
  val busy: Boolean
    get() = job?.isActive == true

  /** Exports need both a context and the paper's PDF file. */
  val available: Boolean
    get() = appContext != null && pdfFile != null

  /**
   * The host calls this after handing the file on, so the same share is not offered twice.
   */
  fun shareHandled() {
    share = null
  }

  fun exportPaper() {
    val context = appContext ?: return
    val file = pdfFile ?: return
    // Paper and card exports share one job field, so only one export of either kind runs at a
    // time.
    if (busy) return
    if (!Paywall.requireFor(GatedAction.EXPORT_FIGURES, Paywall.isFreeSurface(paper()))) return

    val paper = batchPaper(file)
    val dpi = AppPrefs.figureDpi
    val labels = FigureTableExtractor.IndexLabels.localized(context)
    // Pinned status while the batch runs.
    report(Status(context.getString(R.string.extract_figures_busy), busy = true), linger = false)
    job = scope.launch {
      val outcome = try {
        withContext(Dispatchers.Default) { writePaper(context, paper, dpi, labels) }
      } catch (error: CancellationException) {
        // Cancelling the job must not show up as a failed export. The exception is rethrown so the
        // coroutine ends as cancelled.
        throw error
      } catch (error: Exception) {
        Log.w(TAG, "export failed: ${error::class.simpleName}")
        null
      }
      // Null means writePaper threw; an empty result still arrives here as non-null.
      if (outcome == null) {
        report(
          Status(
            context.getString(R.string.archive_export_failed, context.getString(R.string.extract_index_title)),
            failed = true,
          ),
          linger = true,
        )
        return@launch
      }
      val (result, zip) = outcome
      // Nothing found: no share is offered, and analytics records an empty paper export.
      if (result.written.isEmpty()) {
        report(Status(context.getString(R.string.extract_figures_done_none)), linger = true)
        Analytics.exportCompleted(
          kind = Analytics.ExportKind.FIGURES,
          scope = Analytics.ExportScope.PAPER,
          papers = 1,
          items = 0,
          empty = true,
          copied = false,
        )
      } else {
        var text = context.getString(
          R.string.extract_figures_done,
          result.figures.toString(),
          result.tables.toString(),
          zip.name,
        )
        // The count of extracts needing a check is appended only when there is at least one.
        if (result.needsCheck > 0) {
          text += " " + context.getString(R.string.extract_figures_done_check, result.needsCheck.toString())
        }
        report(Status(text), linger = true)
        share = Share(zip, "application/zip")
        Analytics.exportCompleted(
          kind = Analytics.ExportKind.FIGURES,
          scope = Analytics.ExportScope.PAPER,
          papers = 1,
          items = result.figures + result.tables,
          empty = false,
          copied = false,
        )
      }
    }
  }

  /* Writes every figure and table of the paper into a fresh folder and zips
     it. An empty run discards its folder and hands back the folder itself. */
  internal suspend fun writePaper(
    context: Context,
    paper: BatchPaper,
    dpi: Int,
    labels: FigureTableExtractor.IndexLabels,
  ): Pair<FigureTableExtractor.Result, File> {
    // Fresh staging folder per run under the export directory.
    val archive = File(context.cacheDir, EXPORT_DIR)
    withContext(Dispatchers.IO) { pruneExport(archive) }
    val out = freshDirectory(archive, "BradaniaFigures")
    val descriptor = withContext(Dispatchers.IO) {
      ParcelFileDescriptor.open(paper.file, ParcelFileDescriptor.MODE_READ_ONLY)
    }
    // The descriptor is closed here only when the engine fails to take it.
    val document = try {
      PdfiumEngine.open(descriptor!!)
    } catch (error: Throwable) {
      runCatching { descriptor.close() }
      throw error
    }
    val result = try {
      // Printed page labels where the PDF has them, sequential page numbers otherwise.
      val pageLabels = runCatching { PageLabels.of(document) }.getOrNull()
      FigureTableExtractor.writeAll(
        document,
        paper,
        out,
        dpi,
        context.cacheDir,
        indexLabels = labels,
        figureLabel = { index: Int -> pageLabels?.cite(index) ?: FigureTableExtractor.SEQUENTIAL_PAGE(index) },
      )
    } finally {
      // Runs whether writeAll returns or throws. Once the engine has opened the descriptor, this
      // is the only close.
      document.close()
    }
    if (result.written.isEmpty()) {
      withContext(Dispatchers.IO) { deleteRoot(out) }
      // An empty run hands back the discarded folder, not a zip. The caller never shares it
      // because written is empty.
      return result to out
    }
    // One line per table in the capture, name and tier and notes.
    result.written
      .filter { it.extract.kind == FigureTableExtractor.Kind.TABLE }
      .forEach { Log.i(TAG, "${it.extract.label}: ${it.file.name} ${it.confidence} ${it.notes}") }
    val zip = withContext(Dispatchers.IO) { zipPaperFolder(result, out) }
    return result to zip
  }

  private fun batchPaper(file: File): BatchPaper {
    val open = paper()
    return BatchPaper(
      file = file,
      title = open?.title ?: "",
      documentId = open?.documentId,
      authors = open?.authors ?: emptyList(),
      year = open?.year,
      isSample = open?.isSample == true,
    )
  }

  /* Cards: one figure or table region. Pure file work on the reader's
     handle, no gate, no zip, no index. */

  fun perform(action: ReadingFigureAction, item: ReadingItem) {
    val context = appContext ?: return
    val doc = document() ?: return
    // Ignored while any export, paper or card, is still running.
    if (busy) return
    val isTable = item.type == "table"
    job = scope.launch {
      val extract = withContext(Dispatchers.Default) { extractFor(doc, item, isTable, context.cacheDir) }
      if (extract == null) {
        report(Status(context.getString(R.string.extract_error_clipboard), failed = true), linger = true)
        return@launch
      }
      val ok = try {
        when (action) {
          ReadingFigureAction.SAVE_PNG,
          ReadingFigureAction.COPY_IMAGE,
          -> picture(context, doc, extract, copy = action == ReadingFigureAction.COPY_IMAGE)
          ReadingFigureAction.SAVE_CSV,
          ReadingFigureAction.COPY_CELLS,
          -> cells(context, doc, extract, copy = action == ReadingFigureAction.COPY_CELLS)
        }
      } catch (error: CancellationException) {
        // Rethrown for the same reason as the paper export: a cancelled card action is not
        // reported as a failure.
        throw error
      } catch (error: Exception) {
        Log.w(TAG, "card action failed: ${error::class.simpleName}")
        report(Status(context.getString(R.string.extract_error_clipboard), failed = true), linger = true)
        // Card failures all share the clipboard error line. The false result also skips analytics.
        false
      }
      if (ok) {
        // A card export counts as one paper and one file.
        Analytics.exportCompleted(
          kind = Analytics.ExportKind.FIGURES,
          scope = Analytics.ExportScope.CARD,
          papers = 1,
          items = 1,
          empty = false,
          copied = action == ReadingFigureAction.COPY_IMAGE || action == ReadingFigureAction.COPY_CELLS,
        )
        if (action == ReadingFigureAction.COPY_IMAGE) {
          Analytics.featureUsed(Analytics.Feature.FIGURE_COPIED, Analytics.Via.CONTEXT_MENU, Analytics.Surface.READING)
        }
      }
    }
  }

  /* The card's extract: the extractor's own list matched by page and caption,
     else the structure's figure region whose caption starts the same way. */
  internal suspend fun extractFor(
    doc: OpenPdfDocument,
    item: ReadingItem,
    isTable: Boolean,
    cacheDir: File,
  ): FigureTableExtractor.Extract? {
    val file = pdfFile
    // sourcePage is one-based and page indices here are zero-based, so printed page 3 becomes
    // index 2.
    val page = item.sourcePage!! - 1
    val caption = item.captionText ?: item.text
    if (file != null) {
      val indexed = runCatching { FigureTableExtractor.list(doc, batchPaper(file), cacheDir) }
        .getOrElse { emptyList() }
      FigureTableExtractor.forCard(indexed, page, caption, isTable)?.let { return it }
    }
    structure.figureEntries
      ?.firstOrNull { it.pageIndex == page && caption != null && it.caption.take(40) == caption.take(40) }
      ?.let { entry ->
        entry.region?.let { region ->
          val kind = if (isTable) FigureTableExtractor.Kind.TABLE else FigureTableExtractor.Kind.FIGURE
          // The stem uses the one-based page, so a table at index 4 starts out as "table-p5".
          val stem = safeStem("${kind.name.lowercase()}-p${page + 1}")
          return FigureTableExtractor.Extract(kind, stem, caption.orEmpty(), page, region, "$stem.${kind.extension}", false)
        }
      }
    return null
  }

  private suspend fun picture(
    context: Context,
    doc: OpenPdfDocument,
    extract: FigureTableExtractor.Extract,
    copy: Boolean,
  ): Boolean {
    val dir = cardFolder(context)
    val dest = File(dir, "${extract.stem}.png")
    // Null means the picture could not be written. The card then fails with the clipboard error
    // line.
    val written = withContext(Dispatchers.Default) { writePicture(doc, extract, copy, dest) }
    if (written == null) {
      report(Status(context.getString(R.string.extract_error_clipboard), failed = true), linger = true)
      return false
    }
    if (copy) {
      val uri = FileProvider.getUriForFile(context, "${context.packageName}.fileprovider", written)
      if (!context.toClipboard(ClipData.newUri(context.contentResolver, extract.label, uri))) return false
      report(Status(context.getString(R.string.extract_card_copied)), linger = true)
    } else {
      share = Share(written, "image/png")
    }
    return true
  }

  /* Copy puts tab-separated cells on the clipboard; save writes a CSV file
     and hands it on. A grid read with less than high confidence says so. */
  private suspend fun cells(
    context: Context,
    doc: OpenPdfDocument,
    extract: FigureTableExtractor.Extract,
    copy: Boolean,
  ): Boolean {
    val grid = withContext(Dispatchers.Default) { cellsGrid(doc, extract) }
    // One diagnostic line per table: size, header rows, confidence and notes.
    Log.i(TAG, "${extract.label}: ${grid.rows.size}x${grid.columns} header ${grid.headerRows} ${grid.confidence} ${grid.notes}")
    if (grid.isEmpty) {
      // Nothing readable in the region: no file, no share.
      report(Status(context.getString(R.string.extract_card_table_no_text), failed = true), linger = true)
      return false
    }
    val exact = grid.confidence == TableGrid.Confidence.HIGH
    // High confidence gets the plain copied line; anything lower asks the reader to check the
    // cells.
    val confidenceLine = if (exact) R.string.extract_card_copied else R.string.extract_card_table_copied_check
    if (copy) {
      if (!context.toClipboard(ClipData.newPlainText(extract.label, Csv.tsv(grid.rows)))) return false
      report(Status(context.getString(confidenceLine)), linger = true)
    } else {
      // A saved grid only reports a status when it needs checking.
      val dir = cardFolder(context)
      val dest = File(dir, "${extract.stem}.csv")
      withContext(Dispatchers.IO) { writeCells(dest, grid) }
      if (!exact) {
        report(Status(context.getString(R.string.extract_card_table_saved_check, dest.name)), linger = true)
      }
      share = Share(dest, "text/csv")
    }
    return true
  }

  private suspend fun cardFolder(context: Context): File =
    withContext(Dispatchers.IO) {
      // The millisecond timestamp gives each card action its own folder.
      val dir = File(context.cacheDir, "$CARD_FOLDER_PREFIX-${System.currentTimeMillis()}")
      dir.mkdirs()
      // Sweep prior card folders.
      dir.parentFile
        ?.listFiles { f -> f.isDirectory && f.name.startsWith("$CARD_FOLDER_PREFIX-") && f != dir }
        ?.forEach { it.deleteRecursively() }
      dir
    }

  /* The clipboard service can be absent or throw; either way the failure is
     reported and the caller stops. */
  private fun Context.toClipboard(clip: ClipData): Boolean {
    // setPrimaryClip returns Unit, so the result is true whenever the service exists and the call
    // does not throw. A missing service or a throw gives false.
    val ok = runCatching { getSystemService(ClipboardManager::class.java)?.setPrimaryClip(clip) != null }
      .getOrDefault(false)
    // This reports the failure itself, so callers just return false without a second status.
    if (!ok) report(Status(getString(R.string.extract_error_clipboard), failed = true), linger = true)
    return ok
  }

  // Auto-clear touches a lingering status only. A pinned progress line
  // (linger = false) outlives any timer until the next status replaces it.
  private fun report(value: Status, linger: Boolean) {
    status = value
    // Drops any earlier timer so at most one clear is pending, and it belongs to the latest
    // lingering status. A pinned status starts no timer, so it stays until the next report.
    clearJob?.cancel()
    if (linger) {
      clearJob = scope.launch {
        delay(LINGER_MS)
        // Clears only if nothing replaced this status during the wait. Status is a data class, so
        // an equal status reported later also counts as unchanged.
        if (status == value) status = null
      }
    }
  }

  /* Gives a finished status a fresh linger when the reader comes back. */
  fun resumed() {
    val current = status
    // A busy status is left pinned, because a linger would clear the progress line mid-run.
    if (current != null && !current.busy) report(current, linger = true)
  }

  private var job: Job? = null

  private var clearJob: Job? = null

  companion object {
    val PRUNED_PREFIXES: List<String> =
      listOf(
        "BradaniaFigure",
        "BradaniaFigures",
        "BradaniaSections",
        "BradaniaCards",
      )

    private const val CARD_FOLDER_PREFIX = "BradaniaFigure"

    /**
     * A lingering status clears after 8 seconds.
     */
    private const val LINGER_MS = 8_000L

    private const val TAG = "BradaniaExport"

    const val EXPORT_DIR = "export"
  }
}
