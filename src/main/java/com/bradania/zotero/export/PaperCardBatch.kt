package com.bradania.zotero.export

import com.bradania.zotero.ai.CardedPaper
import com.bradania.zotero.ai.PaperCardBuilder
import com.bradania.zotero.ai.PaperCardExport
import com.bradania.zotero.ai.PaperCardLabels
import com.bradania.zotero.ai.PaperCardSidecar
import com.bradania.zotero.ai.TextGenerationException
import com.bradania.zotero.ai.TextGenerator
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.pdf.OpenPdfDocument
import com.bradania.zotero.reading.ReadingAstCache
import java.io.File
import java.io.IOException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.withContext

/**
 * [PaperBatch] run writing **paper cards**: for each paper the reading AST is turned into one
 * [com.bradania.zotero.ai.PaperCard] by [PaperCardBuilder.card] and written as a
 * `cards/<stem>.md` file, plus the index `review-table.md` and `review-table.csv`.
 *
 * One [TextGenerator] is created per run in [begin], handed to [PaperCardBuilder.card] for every
 * paper and closed in [end]. Without a generator each paper fails with a
 * [TextGenerationException].
 *
 * When [Setup.cards] is set, finished cards are also kept on the papers
 * ([PaperCardSidecar.keep]). [shared] is the app-lifetime instance.
 */
class PaperCardBatch(scope: CoroutineScope) : PaperBatch<CardedPaper>(scope) {

    class Setup(
        /** Parsed-AST cache directory. */
        val cacheDir: File?,
        val labels: PaperCardLabels = PaperCardLabels.ENGLISH,
        val generator: () -> TextGenerator?,
        /** When set, cards are also kept on the papers; `null` keeps them file-only. */
        val cards: PaperCardSidecar.Keeper? = null,
    )

    /**
     * Volatile so begin on a worker thread sees the latest assignment.
     */
    @Volatile
    var setup: Setup = Setup(cacheDir = null, generator = { null })

    /** Pinned per run in [begin], so a mid-run [setup] swap can't mix labels inside one table. */
    private var runSetup: Setup = setup
    private var generator: TextGenerator? = null

    override val indexFileName: String get() = "review-table.md"

    override fun begin() {
        // Read once per run, so a setup swapped mid-run reaches only the next run, and the
        // generator comes from the same pinned setup.
        runSetup = setup
        generator = runSetup.generator()
    }

    override fun end() {
        (generator as? AutoCloseable)?.close()
        generator = null
    }

    override suspend fun extract(
        doc: OpenPdfDocument,
        paper: BatchPaper,
        dir: File,
        name: String,
    ): CardedPaper = write(ReadingAstCache.astJson(doc, paper.fileId, paper.file, runSetup.cacheDir), paper, dir, name)

    // Builds the card from an already parsed AST and writes its markdown file.
    internal suspend fun write(
        ast: ByteArray,
        paper: BatchPaper,
        dir: File,
        name: String,
    ): CardedPaper {
        val session = generator ?: throw TextGenerationException(TextGenerationException.Reason.UNAVAILABLE)
        // A null card means the AST gave no paragraphs; this paper fails instead of getting an
        // empty card file.
        val card = PaperCardBuilder.card(PaperCardBuilder.paragraphs(ast), session)
            ?: throw IOException("no paragraphs to read")
        // The card is kept on the paper before its markdown file is written, so a failing file
        // write still leaves the kept card in place.
        runSetup.cards?.let { keeper ->
            PaperCardSidecar.keep(paper.file, paper.documentId, paper.groupId, paper.isSample, card, null, keeper)
        }
        val carded = CardedPaper(
            fileId = paper.fileId,
            documentId = paper.documentId,
            groupId = paper.groupId,
            title = paper.title,
            authors = paper.authors,
            year = paper.year,
            isSample = paper.isSample,
            card = card,
            file = "cards/$name.md",
        )
        val text = PaperCardExport.cardMarkdown(carded, runSetup.labels)
        withContext(Dispatchers.IO) {
            File(File(dir, "cards"), "$name.md").run {
                // The cards subdirectory may not exist yet on the first paper of a run.
                parentFile?.mkdirs()
                writeText(text)
            }
        }
        return carded
    }

    /**
     * Rows without a result are listed only by title; both this table and the CSV sort cards the
     * same way, so their row order matches.
     */
    override fun indexMarkdown(rows: List<Row<CardedPaper>>, dir: File): String =
        PaperCardExport.tableMarkdown(
            papers = PaperCardExport.sorted(rows.mapNotNull { it.result }),
            failedTitles = rows.filter { it.result == null }.map { it.paper.title },
            labels = runSetup.labels,
        )

    override suspend fun writeCompanions(rows: List<Row<CardedPaper>>, dir: File) {
        // Failed papers are left out of the CSV.
        val csv = PaperCardExport.tableCsv(PaperCardExport.sorted(rows.mapNotNull { it.result }), runSetup.labels)
        withContext(Dispatchers.IO) { File(dir, "review-table.csv").writeBytes(csv) }
    }

    /**
     * Reported once per run, whatever the outcome.
     */
    override fun finished(outcome: Outcome<CardedPaper>) {
        Analytics.featureUsed(
            Analytics.Feature.PAPER_CARDS,
            Analytics.Via.MENU,
            Analytics.Surface.LIBRARY,
        )
    }

    companion object {
        /** App-lifetime instance on a supervisor scope. */
        val shared: PaperCardBatch by lazy { PaperCardBatch(CoroutineScope(SupervisorJob() + Dispatchers.Default)) }

        /** Sum of the dropped counts of the cards in this outcome's finished rows. */
        fun dropped(outcome: PaperBatch.Outcome<CardedPaper>): Int =
            outcome.done.sumOf { it.result?.card?.dropped ?: 0 }
    }
}
