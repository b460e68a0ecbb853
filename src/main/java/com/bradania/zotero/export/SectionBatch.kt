package com.bradania.zotero.export

import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.ReadingAstCache
import java.io.File
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * [PaperBatch] run comparing **sections** across papers: each paper's reading AST is read into
 * its sections ([SectionExtractor]) and written as `sections/<stem>.md`, and the papers side by
 * side make the index `comparison.md` and the spreadsheet `comparison.csv` ([SectionExport]).
 * [shared] is the app-lifetime instance.
 */
class SectionBatch(scope: CoroutineScope) : PaperBatch<SectionExport.Paper>(scope) {

    /** Everything one run uses: the parsed-AST cache root and the table's labels. */
    class Setup(
        val cacheRoot: File?,
        val labels: SectionLabels = SectionLabels(),
    )

    /** Volatile so [begin] on the batch thread sees the latest assignment. */
    @Volatile
    var setup: Setup = Setup(cacheRoot = null)

    /** Pinned per run in [begin], so a mid-run [setup] swap can't mix labels inside one table. */
    private var runSetup: Setup = setup

    override val indexFileName: String get() = SectionExport.COMPARISON_FILE

    override fun begin() {
        runSetup = setup
    }

    override suspend fun extract(
        doc: OpenPdfDocument,
        paper: BatchPaper,
        dir: File,
        name: String,
    ): SectionExport.Paper {
        val ast = ReadingAstCache.astJson(doc, paper.fileId, paper.file, runSetup.cacheRoot)
        val sections = SectionExtractor.parse(ast)
        val file = File(File(dir, SectionExport.SECTIONS_DIR), "$name.md")
        withContext(Dispatchers.IO) { writeSectionFile(file, SectionExport.paperMarkdown(paper, sections)) }
        return SectionExport.Paper(paper, sections, file, doc.pageCount())
    }

    override fun indexMarkdown(rows: List<Row<SectionExport.Paper>>, dir: File): String =
        SectionExport.comparisonMarkdown(rows, dir, runSetup.labels)

    override suspend fun writeCompanions(rows: List<Row<SectionExport.Paper>>, dir: File) {
        val csv = Csv.bytes(SectionExport.comparisonRows(rows.mapNotNull { it.result }, dir, runSetup.labels))
        withContext(Dispatchers.IO) { File(dir, SectionExport.COMPARISON_CSV).writeBytes(csv) }
    }

    override fun finished(outcome: Outcome<SectionExport.Paper>) {
        Analytics.exportCompleted(
            Analytics.ExportKind.SECTIONS,
            runScope,
            outcome.papers,
            outcome.papers,
            outcome.papers == 0,
            false,
        )
    }

    companion object {
        /** App-lifetime instance on a supervisor scope. */
        val shared: SectionBatch by lazy { SectionBatch(CoroutineScope(SupervisorJob() + Dispatchers.Default)) }
    }
}
