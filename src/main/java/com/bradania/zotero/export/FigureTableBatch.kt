package com.bradania.zotero.export

import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob

/**
 * Many papers' figures and tables in one action.
 */
class FigureTableBatch(
    scope: CoroutineScope,
    /** Read once when a run starts; defaults to the figure resolution pref. */
    private val dpi: () -> Int = { AppPrefs.figureDpi },
) : PaperBatch<FigureTableExtractor.Result>(scope) {

    companion object {
        /** Output folder name prefix. */
        const val FOLDER_PREFIX = "BradaniaFigures"

        /** The app-lifetime instance. */
        val shared: FigureTableBatch by lazy { FigureTableBatch(CoroutineScope(SupervisorJob() + Dispatchers.Default)) }

        // Figure and table totals sum the per-paper results.
        val PaperBatch.Outcome<FigureTableExtractor.Result>.figures get() = done.sumOf { it.result!!.figures }

        /**
         * The `!!` relies on every done entry carrying a result.
         */
        val PaperBatch.Outcome<FigureTableExtractor.Result>.tables get() = done.sumOf { it.result!!.tables }

        val PaperBatch.Outcome<FigureTableExtractor.Result>.needsCheck: Int get() = done.sumOf { it.result!!.needsCheck }

        /**
         * Every paper's results in one top-level `index.md`, each row linking the paper's folder.
         * Papers without a result are left out of the table and listed as failed.
         */
        internal fun indexMarkdown(
            rows: List<Row<FigureTableExtractor.Result>>,
            dir: File,
            labels: BatchLabels = BatchLabels(),
        ): String {
            val columns = listOf("#", labels.paper, labels.folder, labels.figures, labels.tables, labels.check)
            return Markdown.heading(1, labels.title) +
                Markdown.table(columns, rows.filter { it.result != null }.mapIndexed { index, row ->
                    val result = row.result!!
                    // Falls back to the folder's own name when it is the output folder itself.
                    val folder = result.dir.relativeTo(dir).path.ifEmpty { result.dir.name }
                    // Numbering counts only papers with a result, so it has no gaps; the check
                    // cell stays blank when nothing needs checking.
                    listOf(
                        (index + 1).toString(),
                        row.paper.title,
                        Markdown.linkTo(folder, "$folder/index.md"),
                        result.figures.toString(),
                        result.tables.toString(),
                        result.needsCheck.takeIf { it > 0 }?.toString().orEmpty(),
                    )
                }) + failedMarkdown(rows, labels.failed)
        }
    }

    /**
     * Headings and column names of the top-level index.
     */
    data class BatchLabels(
        val title: String = "Figures and tables",
        val paper: String = "Paper",
        val folder: String = "Folder",
        val figures: String = "Figures",
        val tables: String = "Tables",
        val check: String = "Check",
        val failed: String = "Papers that could not be read",
    ) {
        companion object
    }

    /**
     * Everything one run uses: the embedded-image cache, the index labels and the page labels.
     */
    class Setup(
        val cacheDir: File?,
        val indexLabels: FigureTableExtractor.IndexLabels = FigureTableExtractor.IndexLabels(),
        val batchLabels: BatchLabels = BatchLabels(),
        /** Page label for each page index; sequential by default. */
        val pageLabels: suspend (OpenPdfDocument) -> (Int) -> String = { FigureTableExtractor.SEQUENTIAL_PAGE },
    )

    // Volatile because it may be reassigned from another thread while `begin` reads it.
    @Volatile
    var setup: Setup = Setup(cacheDir = null)
    private var runDpi: Int = 0
    private var runSetup: Setup = setup

    // Snapshots the resolution and setup so every paper in one run uses the same values, even if
    // `setup` is reassigned while the run is going.
    override fun begin() {
        runDpi = dpi()
        runSetup = setup
    }

    override suspend fun extract(
        doc: OpenPdfDocument,
        paper: BatchPaper,
        dir: File,
        name: String,
    ): FigureTableExtractor.Result = try {
        FigureTableExtractor.writeAll(
            doc,
            paper,
            dir,
            runDpi,
            runSetup.cacheDir,
            name,
            runSetup.indexLabels,
            figureLabel = runSetup.pageLabels(doc),
        )
    } catch (e: Throwable) {
        // Removes this paper's partly written folder so a failed paper leaves no half output
        // behind; `runCatching` keeps a delete error from hiding the original one.
        runCatching { File(dir, name).deleteRecursively() }
        // Rethrown, cancellation included, so the batch sees the paper as failed or cancelled.
        throw e
    }

    override fun indexMarkdown(rows: List<Row<FigureTableExtractor.Result>>, dir: File) = Companion.indexMarkdown(rows, dir, runSetup.batchLabels)

    override fun finished(outcome: Outcome<FigureTableExtractor.Result>) {
        // A run that found no figures and no tables is reported as empty.
        val items = outcome.figures + outcome.tables
        Analytics.exportCompleted(
            Analytics.ExportKind.FIGURES,
            runScope,
            outcome.papers,
            items,
            items == 0,
            false,
        )
    }
}
