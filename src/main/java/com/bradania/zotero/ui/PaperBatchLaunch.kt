package com.bradania.zotero.ui

import android.content.Context
import com.bradania.zotero.R
import com.bradania.zotero.ai.AndroidOnDeviceAI
import com.bradania.zotero.ai.AndroidPaperCards
import com.bradania.zotero.ai.CardedPaper
import com.bradania.zotero.ai.OnDeviceAI
import com.bradania.zotero.billing.GatedAction
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.requireFor
import com.bradania.zotero.export.BatchPaper
import com.bradania.zotero.export.ExportZip
import com.bradania.zotero.export.FigureTableBatch
import com.bradania.zotero.export.FigureTableExtractor
import com.bradania.zotero.export.PaperBatch
import com.bradania.zotero.export.PaperCardBatch
import com.bradania.zotero.export.SectionBatch
import com.bradania.zotero.export.SectionLabels
import com.bradania.zotero.export.freshDirectory
import com.bradania.zotero.export.localized
import com.bradania.zotero.export.paperCardLabels
import com.bradania.zotero.library.LibraryModel
import com.bradania.zotero.reader.PageLabels
import com.bradania.zotero.reader.ReaderFigureExport
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Sets up, starts and reports on the whole-library paper passes: figures and tables,
 * sections, and AI cards.
 */
internal object PaperBatchLaunch {
  /**
   * The shared batch instance that runs [kind].
   */
  fun batch(kind: PaperBatchKind): PaperBatch<*> =
    when (kind) {
      PaperBatchKind.FIGURES -> FigureTableBatch.shared
      PaperBatchKind.SECTIONS -> SectionBatch.shared
      PaperBatchKind.CARDS -> PaperCardBatch.shared
    }

  /**
   * Whether this pass's product is shared once it is done. False for cards.
   */
  fun sharesWhenDone(kind: PaperBatchKind): Boolean = kind != PaperBatchKind.CARDS

  /**
   * Whether this pass can start on this device right now at all. Only ever false for
   * cards, when the on-device AI is not ready.
   */
  fun canStart(
    context: Context,
    kind: PaperBatchKind,
  ): Boolean = kind != PaperBatchKind.CARDS || AndroidOnDeviceAI.status(context) == OnDeviceAI.Status.READY

  fun papers(
    model: LibraryModel,
    scope: PaperBatchScope,
  ): List<BatchPaper> = model.batchPapers(documents(model, scope))

  fun documents(
    model: LibraryModel,
    scope: PaperBatchScope,
  ): List<ZoteroClient.RemoteDocument> =
    when (scope) {
      PaperBatchScope.ALL -> model.documents
      // Only the selection reaches into the trash; ALL and COLLECTION cover non-trashed documents
      // only.
      PaperBatchScope.SELECTION -> (model.documents + model.trashedDocuments).filter { it.id in model.selectedIds }
      // With no selected folder, or no membership map yet, this scope yields an empty list, and
      // start then refuses it.
      PaperBatchScope.COLLECTION ->
        model.documents.filter { document ->
          model.selectedFolder?.let { model.folderMemberships?.get(it.id) }?.contains(document.id) == true
        }
    }

  /**
   * Start [kind]'s pass over [papers], unless one is already running, there is nothing
   * to process, the device cannot run it at all ([canStart]), or the active plan does
   * not carry the gate the pass needs.
   *
   * @return whether a pass actually started.
   */
  fun start(
    context: Context,
    kind: PaperBatchKind,
    papers: List<BatchPaper>,
    scope: PaperBatchScope,
  ): Boolean {
    if (batch(kind).running || papers.isEmpty()) return false
    if (!canStart(context, kind)) return false
    val action =
      when (kind) {
        PaperBatchKind.FIGURES -> GatedAction.EXPORT_FIGURES_BATCH
        PaperBatchKind.SECTIONS -> GatedAction.COMPARE_SECTIONS
        PaperBatchKind.CARDS -> GatedAction.PAPER_CARDS
      }
    // The paywall is told whether every paper is a sample. The isEmpty check above must stay
    // first, since all() on an empty list is true.
    if (!Paywall.requireFor(action, papers.all { it.isSample })) return false
    // The setup is kept on a shared batch object and its closures hold this context, so the
    // caller's own context is not stored.
    val appContext = context.applicationContext
    val cacheRoot = appContext.cacheDir
    // Clear out leftovers of earlier runs before a new one is written next to them.
    val exportRoot = File(cacheRoot, "export").also { ExportZip.prune(it, ReaderFigureExport.PRUNED_PREFIXES) }
    return when (kind) {
      PaperBatchKind.FIGURES -> {
        // Setup is replaced before start so that the run reads this call's labels and cache root.
        FigureTableBatch.shared.setup =
          FigureTableBatch.Setup(
            cacheRoot,
            FigureTableExtractor.IndexLabels.localized(appContext),
            FigureTableBatch.BatchLabels.localized(appContext),
            { document ->
              // The PDF's own page labels where it has them, sequential page numbers otherwise.
              val labels = runCatching { PageLabels.of(document) }.getOrNull()
              // A page without its own label, or a PDF whose labels could not be read, falls back
              // to the sequential number.
              val cite: (Int) -> String = { page -> labels?.cite(page) ?: FigureTableExtractor.SEQUENTIAL_PAGE(page) }
              cite
            },
          )
        // Each run writes into its own new folder under the export root.
        FigureTableBatch.shared.start(
          papers,
          freshDirectory(exportRoot, "BradaniaFigures"),
          scope.coverage,
        )
      }
      PaperBatchKind.SECTIONS -> {
        SectionBatch.shared.setup =
          SectionBatch.Setup(cacheRoot = cacheRoot, labels = SectionLabels.localized(appContext))
        SectionBatch.shared.start(
          papers,
          freshDirectory(exportRoot, "BradaniaSections"),
          scope.coverage,
        )
      }
      PaperBatchKind.CARDS -> {
        PaperCardBatch.shared.setup =
          PaperCardBatch.Setup(
            cacheDir = cacheRoot,
            labels = paperCardLabels(appContext),
            generator = { AndroidOnDeviceAI.generator(appContext) },
            cards = AndroidPaperCards.keeper(appContext),
          )
        PaperCardBatch.shared.start(papers, freshDirectory(exportRoot, "BradaniaCards"), scope.coverage)
      }
    }
  }

  /**
   * The run's own folder packed into a zip beside it, for sharing.
   *
   * `null` when the folder does not exist or packing it failed.
   */
  suspend fun zip(outcome: PaperBatch.Outcome<*>): File? =
    withContext(Dispatchers.IO) {
      val directory = outcome.dir
      // An already written, non-empty zip from an earlier call is reused.
      val file = File(directory.parentFile, directory.name + ".zip")
      when {
        // A zero-length zip is treated as absent and packed again.
        file.isFile && file.length() > 0 -> file
        !directory.isDirectory -> null
        else -> runCatching { ExportZip.zipFolder(directory, file) }.getOrNull()
      }
    }

  /**
   * The outcome screen's own sentence, already localized, built from each pass's own
   * strings: what was made, the zip name it was packaged as, and how many papers failed.
   */
  fun outcomeText(
    context: Context,
    kind: PaperBatchKind,
    outcome: PaperBatch.Outcome<*>,
  ): String {
    // When nothing was made, or the run was cancelled before any paper, a single sentence is
    // shown. Cancellation wins over the per-kind "none" text.
    if (outcome.isEmpty() || (outcome.papers == 0 && outcome.cancelled)) return context.getString(
      if (outcome.cancelled) R.string.extract_batch_cancelled
      else when (kind) {
        PaperBatchKind.FIGURES -> R.string.extract_batch_figures_none
        PaperBatchKind.CARDS -> R.string.ai_cards_none
        PaperBatchKind.SECTIONS -> R.string.extract_batch_sections_none
      },
    )
    val parts = mutableListOf<String>()
    // A partial cancelled run is reported as cancelled, followed by what it did produce.
    if (outcome.cancelled) parts += context.getString(R.string.extract_batch_cancelled)
    val packaged = "${outcome.dir.name}.zip"
    when (kind) {
      PaperBatchKind.FIGURES -> with(FigureTableBatch) {
        // A FIGURES outcome comes from FigureTableBatch, so its rows hold figure-table results.
        @Suppress("UNCHECKED_CAST") val outcome = outcome as PaperBatch.Outcome<FigureTableExtractor.Result>
        parts += if (outcome.papers == 0) context.getString(R.string.extract_batch_figures_none)
        else
          context.getString(
            R.string.extract_batch_figures_done,
            outcome.papers.toString(),
            outcome.figures.toString(),
            outcome.tables.toString(),
            packaged,
          )
        // Figures that need checking get a sentence of their own.
        if (outcome.needsCheck > 0)
          parts +=
            context.getString(R.string.extract_figures_done_check, outcome.needsCheck.toString())
      }
      PaperBatchKind.SECTIONS ->
        parts +=
          if (outcome.papers == 0) context.getString(R.string.extract_batch_sections_none)
          else context.getString(R.string.extract_batch_sections_done, outcome.papers.toString(), packaged)
      // Cards report failures with their own string and return here, so the generic failure
      // sentence below is never added for them.
      PaperBatchKind.CARDS -> {
        parts +=
          if (outcome.papers == 0) context.getString(R.string.ai_cards_none)
          else context.getString(R.string.ai_cards_done, outcome.papers.toString(), packaged)
        if (outcome.failed.isNotEmpty())
          parts += context.getString(R.string.ai_cards_failed, outcome.failed.size.toString())
        // Dropped cards are mentioned only when the count is above zero.
        @Suppress("UNCHECKED_CAST")
        PaperCardBatch.dropped(outcome as PaperBatch.Outcome<CardedPaper>).takeIf { it > 0 }?.let {
          parts += context.getString(R.string.ai_cards_dropped, it.toString())
        }
        return parts.joinToString(separator = " ")
      }
    }
    // Figures and sections share this failure sentence.
    if (outcome.failed.isNotEmpty())
      parts += context.getString(R.string.extract_batch_failed, outcome.failed.size.toString())
    return parts.joinToString(separator = " ")
  }
}
