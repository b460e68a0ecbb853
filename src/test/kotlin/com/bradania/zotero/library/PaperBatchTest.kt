package com.bradania.zotero.library

import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.R
import com.bradania.zotero.ai.AIEngine
import com.bradania.zotero.ai.OwnKey
import com.bradania.zotero.ai.OwnKeyPrefs
import com.bradania.zotero.ai.OwnKeyProvider
import com.bradania.zotero.ai.OwnKeySecrets
import com.bradania.zotero.ai.OwnKeySettings
import com.bradania.zotero.ai.OwnKeySetupModel
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.TrialClock
import com.bradania.zotero.export.BatchPaper
import com.bradania.zotero.export.PaperCardBatch
import com.bradania.zotero.export.SectionBatch
import com.bradania.zotero.stubs.OwnKeyLlmServer
import com.bradania.zotero.zotero.TestLibrary
import com.bradania.zotero.zotero.ZoteroClient
import java.awt.image.BufferedImage
import java.io.ByteArrayOutputStream
import java.io.File
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.graphics.image.LosslessFactory
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/**
 * The library's passes over several papers from its menu, on two papers downloaded from the
 * replacement library server (one with an image figure, one with a ruled table): figures and
 * tables, and sections, each run's zip going to the share sheet; then paper cards through the
 * own-key AI engine.
 */
@Config(application = Application::class, qualifiers = "w320dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class PaperBatchTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val library = TestLibrary()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private var screen: ActivityController<ComponentActivity>? = null

    private fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    @Before
    fun setUp() {
        // Downloading the library's PDFs belongs to the edition with a library account.
        library.startScreens()
        // The passes are paid: the user starts the trial, as the paywall offers.
        TrialClock.startTrial()
        BillingStore.refreshClock()
    }

    /** Writes [text] at ([x], [y]) in 12-point Helvetica. */
    private fun PDPageContentStream.line(x: Float, y: Float, text: String) {
        beginText()
        setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
        newLineAtOffset(x, y)
        showText(text)
        endText()
    }

    /** A one-page paper with its title, a numbered heading and its text, then what [draw] draws below. */
    private fun pdf(title: String, draw: PDPageContentStream.(PDDocument) -> Unit): ByteArray = ByteArrayOutputStream().also { out ->
        PDDocument().use { doc ->
            PDPageContentStream(doc, PDPage().also(doc::addPage)).use {
                listOf(title, "1 Introduction", "Graphs are everywhere.").forEachIndexed { i, text -> it.line(72f, 700f - 24 * i, text) }
                it.draw(doc)
            }
            doc.save(out)
        }
    }.toByteArray()

    /** A paper with an image above its figure caption. */
    private fun figurePaper(title: String) = pdf(title) { doc ->
        val picture = BufferedImage(16, 16, BufferedImage.TYPE_INT_RGB)
        for (x in 0 until 16) for (y in 0 until 16) picture.setRGB(x, y, 0x336699 + x * 0x0800)
        drawImage(LosslessFactory.createFromImage(doc, picture), 72f, 430f, 200f, 190f)
        line(72f, 410f, "Figure 1: Nodes and edges.")
        line(72f, 380f, "Each node sends its state to its neighbours.")
    }

    /** A paper with a table below its caption, its rules stroked one by one. */
    private fun tablePaper(title: String) = pdf(title) {
        line(72f, 620f, "Table 1: Messages per round.")
        val rules = listOf(605f, 581f, 557f, 533f).map { y -> floatArrayOf(72f, y, 312f, y) } +
            listOf(72f, 192f, 312f).map { x -> floatArrayOf(x, 605f, x, 533f) }
        for ((x0, y0, x1, y1) in rules) { moveTo(x0, y0); lineTo(x1, y1); stroke() }
        listOf(listOf("Round", "Messages"), listOf("1", "12"), listOf("2", "30")).forEachIndexed { row, cells ->
            cells.forEachIndexed { column, cell -> line(80f + 120 * column, 589f - 24 * row, cell) }
        }
        line(72f, 500f, "Rounds repeat until the states settle.")
    }

    /** A paper with [pdf] on the server; returns the PDF attachment's key. */
    private fun paper(title: String, pdf: ByteArray): String {
        return library.addPaper(title, pdf, filename = "$title.pdf").second
    }

    private fun overflow(item: String) {
        compose.onNodeWithContentDescription(text(R.string.library_more)).performClick()
        compose.onNodeWithText(item).performClick()
    }

    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** The library on a fresh screen, once its papers show. */
    private fun showLibrary() {
        screen?.pause()?.stop()?.destroy()
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        screen!!.get().setContent { LibraryScreen(onOpenPaper = { _, _ -> }, onOpenSample = {}, onClose = {}) }
        compose.waitUntil(10_000) { compose.onAllNodesWithText("Message Passing").fetchSemanticsNodes().isNotEmpty() }
    }

    private val zips = mutableListOf<Uri>()

    /** The last zip shared from a folder named [prefix]…, after taking in what was shared since. */
    private fun sharedZip(prefix: String): Uri? {
        generateSequence { shadowOf(app).nextStartedActivity }.forEach { chooser ->
            zips += chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        }
        return zips.lastOrNull { it.lastPathSegment!!.startsWith(prefix) }
    }

    /** Runs the pass behind menu [item] and returns the files in the zip it shares, each with its text. */
    private fun runPass(item: Int, prefix: String): Map<String, String> {
        overflow(text(item))
        compose.onNodeWithText(text(R.string.archive_export_action)).performClick()
        val share = text(R.string.extract_batch_share)
        waitUntil { sharedZip(prefix) != null || compose.onAllNodesWithText(share).fetchSemanticsNodes().isNotEmpty() }
        // A run over before the dialog saw it running isn't shared on its own: the user shares it.
        if (sharedZip(prefix) == null) compose.onNodeWithText(share).performClick()
        waitUntil { sharedZip(prefix) != null }
        // Left unclosed: closing a provider's stream fails here on JDK 17 (see ThemeColumnTest).
        val zip = ZipInputStream(app.contentResolver.openInputStream(sharedZip(prefix)!!)!!)
        val files = generateSequence { zip.nextEntry?.name?.substringAfter('/') }.associateWith { String(zip.readBytes()) }
        compose.onNodeWithText(text(R.string.settings_cancel)).performClick()
        return files
    }

    /** The cells of the index row that shows [caption]. */
    private fun row(index: String?, caption: String): List<String> =
        index.orEmpty().lines().singleOrNull { caption in it }?.split(" | ")?.map { it.trim('|', ' ') }
            ?: throw AssertionError("no row shows \"$caption\" in: $index")

    @Test
    fun figuresSectionsAndCardsOfSeveralPapersAreMade() {
        val pdfs = listOf(paper("Graph Networks", figurePaper("Graph Networks")), paper("Message Passing", tablePaper("Message Passing")))
        val client = ZoteroClient(app, TestLibrary.USER)
        showLibrary()
        overflow(text(R.string.library_sync_download_missing, 2))
        waitUntil { pdfs.all { client.cachedFilePath(it).exists() } }
        // Opened again, the library knows both papers are on the device.
        showLibrary()

        val figures = runPass(R.string.library_batch_figures, "BradaniaFigures")
        assertTrue(figures.keys.toString(), figures.keys.containsAll(listOf("index.md", "Graph Networks/index.md", "Message Passing/index.md")))
        // Each paper's index lists its figure or table with its page and caption: number, label, page, file, caption.
        val figure = row(figures["Graph Networks/index.md"], "Nodes and edges")
        assertEquals(listOf("Figure 1", "1", "Figure 1: Nodes and edges."), listOf(figure[1], figure[2], figure[4]))
        val table = row(figures["Message Passing/index.md"], "Messages per round")
        assertEquals(listOf("Table 1", "1", "Table 1: Messages per round."), listOf(table[1], table[2], table[4]))
        // The table's cells are read between its rules into its CSV file.
        val csv = figures.filterKeys { it.startsWith("Message Passing/") && it.endsWith(".csv") }.values.single()
        assertTrue(csv, "Messages" in csv && "30" in csv)
        val sections = runPass(R.string.library_batch_sections, "BradaniaSections").keys
        assertTrue(sections.toString(), "comparison.md" in sections && "comparison.csv" in sections && sections.count { it.startsWith("sections/") } == 2)

        // Cards need an AI engine: the own key, set up to the model server on this machine.
        OwnKeyLlmServer().use { llm ->
            val settings = OwnKeySettings(OwnKeyPrefs.InMemory(), OwnKeySecrets.InMemory())
            runBlocking {
                OwnKeySetupModel(settings, this, report = { _, _, _ -> }).apply {
                    chooseEngine(AIEngine.OWN_KEY); agree(); chooseProvider(OwnKeyProvider.LOCAL_SERVER.id)
                    editUrl(llm.baseUrl); editModel("stub-small"); use()
                }
            }
            OwnKey.install(settings)
            overflow(text(R.string.library_batch_cards))
            compose.onNodeWithText(text(R.string.ai_cards_run)).performClick()
            waitUntil { PaperCardBatch.shared.outcome != null }
            assertEquals(2, PaperCardBatch.shared.outcome!!.papers)
            assertEquals(2, llm.completions.size)
        }
    }

    /** Two papers sharing a title and a third titled that title plus "-2" each keep their own sections file. */
    @Test
    fun papersWithClashingTitlesKeepTheirOwnFiles() = runBlocking {
        val papers = listOf("Graphs", "Graphs", "Graphs-2").mapIndexed { i, title ->
            BatchPaper(File(app.filesDir, "p$i.pdf").apply { writeBytes(pdf(title) {}) }, title)
        }
        val dir = File(app.cacheDir, "clashing")
        SectionBatch(this).run(papers, dir)
        assertEquals(3, File(dir, "sections").list()!!.size)
    }
}
