package com.bradania.zotero.library

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue

import com.bradania.zotero.R
import com.bradania.zotero.archive.ArchiveContent
import com.bradania.zotero.archive.ArchiveImportPlan
import com.bradania.zotero.archive.ArchiveImportReport
import com.bradania.zotero.archive.ArchiveProgress
import com.bradania.zotero.archive.ArchiveScope
import com.bradania.zotero.archive.LibraryArchiveExporter
import com.bradania.zotero.archive.LibraryArchiveImporter
import com.bradania.zotero.archive.StrandedSurvey
import com.bradania.zotero.archive.surveyStranded
import com.bradania.zotero.handoff.StudentHandoffAndroid
import com.bradania.zotero.observability.Analytics

import java.io.File
import java.util.concurrent.CancellationException

import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/** The archive that carries reading traces and learning artifacts to the next student.
 *  Owns its own background job and plan state; the export sheet is driven by
 *  [exportOpen]. */
class LibraryArchive(private val model: LibraryModel) {

    private var job: Job? = null

    /** Progress of the running archive job; null when idle. */
    var progress by mutableStateOf<ArchiveProgress?>(null)
        private set

    /** Whether the archive export scope sheet is showing. */
    var exportOpen by mutableStateOf(false)

    /** Survey of reading traces left with no artifacts; null when none are stranded. */
    var stranded by mutableStateOf<StrandedSurvey?>(null)
        private set

    /** The staged import preview awaiting the student's review; null when no import
     *  is in flight. */
    var importPlan by mutableStateOf<ArchiveImportPlan?>(null)
        private set

    /** Result of the last applied import. */
    var importReport by mutableStateOf<ArchiveImportReport?>(null)
        private set

    internal suspend fun refreshStranded() {
        // Any survey error leaves stranded null, the same as having nothing stranded.
        stranded = runCatching { surveyStranded(model.appContext, model.client) }.getOrNull()
            ?.takeIf { it.documents > 0 }
    }

    fun cancel() {
        job?.cancel()
    }

    // -- Export ------------------------------------------------------- //

    /**
     * Zip the local artifacts for [scope]. Progress is published to [progress]; the
     * produced file is handed to [onReady] once the zip is complete.
     */
    fun export(scope: ArchiveScope, content: ArchiveContent, onReady: (File) -> Unit) {
        // Only one archive job runs at a time. A second export or apply while one is active is
        // dropped without notice.
        if (job?.isActive == true) return
        model.clearSelection()
        job = model.scope.launch {
            // Set before the first callback so the UI shows busy at once. The finally block clears
            // it on every exit.
            progress = ArchiveProgress(0, 0, "")
            try {
                val names = model.documents.associate { it.id to it.title }
                val archive = LibraryArchiveExporter(model.appContext, model.client)
                val result = archive.export(content, scope, names) { p -> progress = p }
                model.status = model.appContext.getString(
                    R.string.archive_export_done, result.entryCount, result.skippedEmpty,
                )
                Analytics.exportCompleted(Analytics.ExportKind.ARCHIVE)
                onReady(result.zip)
            } catch (e: CancellationException) {
                // Rethrown so that cancel() ends the job as cancelled; the general catch below
                // would otherwise report it as an export failure.
                throw e
            } catch (e: Exception) {
                model.report(R.string.archive_export_failed, e)
            } finally {
                progress = null
            }
        }
    }

    // -- Import ------------------------------------------------------- //

    /**
     * Stage a picked or opened archive file and show the preview. A file accepted as a
     * student handoff is routed to the handoff flow; anything else must be a readable
     * archive. The plan is computed off the UI thread; a staging failure ends with one
     * notice.
     */
    fun planImport(name: String, bytes: ByteArray) {
        // Not stored in job, so cancel() does not stop staging, and staging can overlap an export
        // or apply.
        model.scope.launch {
            // Handoff files are claimed first and never reach the archive importer.
            if (StudentHandoffAndroid.receivePicked(model.appContext, name, bytes)) return@launch
            val importer = LibraryArchiveImporter(model.appContext, model.client)
            // A thrown staging error is folded into the empty case, so the student sees the single
            // bad-file notice.
            val staged = runCatching { importer.stage(name, bytes) }.getOrDefault(emptyList())
            if (staged.isEmpty()) {
                model.status = model.appContext.getString(R.string.reader_import_bad_file)
                return@launch
            }
            importReport = null
            importPlan =
                withContext(Dispatchers.Default) { importer.plan(staged) }
        }
    }

    fun applyImport(includeUnmatched: Boolean, includeMismatched: Boolean) {
        // The plan is captured before launch, so dismissImport() during apply does not change the
        // targets.
        val plan = importPlan ?: return
        // Shares the export guard, so an import cannot start while an export runs.
        if (job?.isActive == true) return
        job = model.scope.launch {
            progress = ArchiveProgress(0, 0, "")
            try {
                val archive = LibraryArchiveImporter(model.appContext, model.client)
                val targets = plan.targets(includeUnmatched, includeMismatched)
                val report = archive.apply(targets) { p -> progress = p }
                importReport = report
                Analytics.importCompleted(
                    Analytics.ImportKind.ARCHIVE,
                    when {
                        // OK needs no failures, even when nothing was applied. PARTIAL needs at
                        // least one applied.
                        report.failures.isEmpty() -> Analytics.ImportOutcome.OK
                        report.applied > 0 -> Analytics.ImportOutcome.PARTIAL
                        else -> Analytics.ImportOutcome.FAILED
                    },
                    report.applied,
                )
                model.transfer.refreshCachedDocIds()
                refreshStranded()
            } catch (e: CancellationException) {
                // A cancelled apply is logged as CANCELLED with zero applied, even if some targets
                // were already written, and is then rethrown.
                Analytics.importCompleted(Analytics.ImportKind.ARCHIVE, Analytics.ImportOutcome.CANCELLED, 0)
                throw e
            } catch (e: Exception) {
                Analytics.importCompleted(Analytics.ImportKind.ARCHIVE, Analytics.ImportOutcome.FAILED, 0)
                model.report(R.string.archive_import_failed, e)
            } finally {
                progress = null
            }
        }
    }

    fun dismissImport() {
        importPlan = null
        importReport = null
    }
}
