package com.bradania.zotero.reader

import android.graphics.Rect
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import com.bradania.zotero.MainActivity
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.library.LibraryModel
import com.bradania.zotero.zotero.TestLibrary
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A paper's citations and passages through [ReaderScreen], on a workspace built as MainActivity
 * builds one: the popover of a tapped citation and the similar passages of a selection. The user
 * has started the trial, as the paywall offers, so the paid lookups run.
 */
@RunWith(RobolectricTestRunner::class)
// 320dp wide: wider, Robolectric never idles once a popup or dialog window opens (robolectric#8460).
@Config(qualifiers = "w320dp-h1000dp")
class ReaderCitationTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val library = TestLibrary()

    private lateinit var activity: ComponentActivity
    private lateinit var workspace: ReaderWorkspace

    /**
     * Two pages as LaTeX sets a paper: a sentence citing "[1]" (linked to its entry's `cite.`
     * destination, as hyperref sets it) and naming Figure 1, whose caption opens the second page
     * above the References, whose entries name their authors surname first (the entry's title
     * is read after the author block).
     */
    private fun paper(): File = PDDocument().use { doc ->
        val font = PDType1Font(FontName.TIMES_ROMAN)
        val pages = List(2) { PDPage(PDRectangle.LETTER).also(doc::addPage) }
        val words = "the reader joins each line of a page into paragraphs that follow the columns of print in order".split(' ')
        val prose = (0 until 6).map { line -> (0 until 16).joinToString(" ") { words[(line * 5 + it) % words.size] } }
        val cited = "as Figure 1 shows and the first study [1] found for print."
        val link = PDAnnotationLink()
        val entry = PDPageXYZDestination().also { it.page = pages[1]; it.left = 72; it.top = 640 }
        PDPageContentStream(doc, pages[0]).use { out ->
            fun show(text: String, y: Float, size: Float = 10f) {
                out.beginText(); out.setFont(font, size); out.newLineAtOffset(72f, y); out.showText(text); out.endText()
            }
            show("Reading Lines of Print", 700f, 18f)
            (prose + cited).forEachIndexed { i, line -> show(line, 660f - 12f * i) }
            val before = font.getStringWidth(cited.substringBefore("[1]")) / 100f
            link.rectangle = PDRectangle(72f + before, 586f, font.getStringWidth("[1]") / 100f, 10f)
            link.action = PDActionGoTo().also { it.destination = PDNamedDestination("cite.ref1") }
            pages[0].annotations.add(link)
        }
        PDPageContentStream(doc, pages[1]).use { out ->
            fun show(text: String, y: Float, size: Float = 10f) {
                out.beginText(); out.setFont(font, size); out.newLineAtOffset(72f, y); out.showText(text); out.endText()
            }
            show("Figure 1: Lines joined into blocks.", 700f, 9f)
            show("References", 670f, 12f)
            show("[1] Writer, A. Reading lines of print. Journal of Pages, 12:1-9, 2019.", 631f, 9f)
            show("[2] B. Reader. A survey of layout. Press of Types, 2020.", 616f, 9f)
        }
        val names = PDDestinationNameTreeNode().also { it.names = mapOf("cite.ref1" to entry) }
        doc.documentCatalog.names = PDDocumentNameDictionary(doc.documentCatalog).also { it.dests = names }
        File(folder.root, "paper.pdf").also(doc::save)
    }

    /**
     * Opens the paper in the reader as MainActivity's `newController` does, a second pane's paper
     * through [openSecondary], and waits for its pages.
     */
    private fun open(openSecondary: (OpenPaper, Boolean, Int) -> ReaderController? = { _, _, _ -> null }): ReaderController {
        BillingStore.start(RuntimeEnvironment.getApplication())
        runBlocking { BillingStore.startTrial() }
        val file = paper()
        val (shown, opened) = TestPapers.showInReader(OpenPaper(file, null, null, "Lines"), openSecondary)
        activity = shown
        workspace = opened
        val controller = workspace.primary
        waitFor { controller.pageCount == 2 && pageView().width > 0 }
        return controller
    }

    /** Polls [condition] on the rule's clock, running what is due on the main looper between looks. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForText(value: String) = waitFor { compose.onAllNodes(hasText(value, substring = true)).fetchSemanticsNodes().isNotEmpty() }

    private fun button(label: String) = (hasText(label) or hasContentDescription(label)) and hasClickAction()

    private fun shows(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Taps the button that reads [label], the last one shown (popups come last). */
    private fun tap(label: String) {
        waitFor { shows(button(label)) }
        compose.onAllNodes(button(label)).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun pageView(): PdfPageView {
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        return views(activity.window.decorView).filterIsInstance<PdfPageView>().first()
    }

    /**
     * A finger on the page at ([x], [y]) for [holdMs], a moment after the page last moved (a tap
     * on a moving page only stops it); a short touch settles as a tap once the double-tap window passes.
     */
    private fun touch(x: Float, y: Float, holdMs: Long = 30) {
        val view = pageView()
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ReaderChromeLayout.SETTLE_WINDOW_MS * 2))
        val down = SystemClock.uptimeMillis()
        fun send(action: Int) = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0).also { view.dispatchTouchEvent(it) }.recycle()
        send(MotionEvent.ACTION_DOWN)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(holdMs))
        send(MotionEvent.ACTION_UP)
        shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(400))
    }

    @Test
    fun aTappedCitationShowsItsEntryAndAFigureMentionGoesToItsCaption() {
        val controller = open()
        // The citation boxes of the pages in view are worked out once the paper's structure is read.
        waitFor { controller.firstCitationBox != null }
        val box: Rect = controller.firstCitationBox!!
        touch(box.exactCenterX(), box.exactCenterY())
        waitForText("Writer, A. Reading lines of print.")
        controller.citations.dismiss()
        // "Figure 1" stands on the citation's line, at its width in the page's scale to the left.
        val font = PDType1Font(FontName.TIMES_ROMAN)
        val scale = box.width() / (font.getStringWidth("[1]") / 100f)
        val shift = (font.getStringWidth("as Figure 1 shows and the first study ") - font.getStringWidth("as Fig")) / 100f * scale
        touch(box.left - shift, box.exactCenterY())
        tap(activity.getString(R.string.reader_citation_jump))
        waitFor { controller.pageIndex == 1 }
    }

    @Test
    fun aSelectionFindsItsSimilarPassages() {
        val controller = open()
        waitFor { controller.firstCitationBox != null }
        val box = controller.firstCitationBox!!
        // A long press on a word of the cited line selects it, and the selection bar offers the lookup.
        touch(box.left - 40f, box.exactCenterY(), holdMs = 700)
        waitFor { controller.selection != null }
        val selected = controller.selection!!.text
        val similar = activity.getString(R.string.similar_find)
        if (!shows(button(similar))) tap(activity.getString(R.string.reader_copy))
        tap(similar)
        waitForText(activity.getString(R.string.similar_query_header))
        waitForText(selected)
        // The paper is not one of the library's, whose index holds nothing yet, so the sheet offers to index it.
        waitForText(activity.getString(R.string.similar_nothing_indexed))
    }

    /**
     * The cited paper is in the library, with its PDF on the server, and the library's list has
     * synced and saved its catalog: the entry offers Open, which shows the paper in the second
     * pane of a window wide enough to split, as MainActivity opens a second pane.
     */
    @Test
    @Config(qualifiers = "w900dp-h1000dp")
    fun openOnACitedLibraryPaperShowsItBeside() {
        library.startScreens()
        val pdf = TestPapers.write(File(folder.root, "cited.pdf"), listOf("Reading Lines of Print", "Lines of print, read.")).readBytes()
        val cited = library.addPaper("Reading lines of print", pdf).first
        val app = RuntimeEnvironment.getApplication()
        runBlocking { LibraryModel(ZoteroClient(app), app, this).refresh() }
        val main = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        val controller = open { second, mirror, page -> main.newController(second, page, mirror) }
        waitFor { controller.firstCitationBox != null }
        val box = controller.firstCitationBox!!
        touch(box.exactCenterX(), box.exactCenterY())
        tap(activity.getString(R.string.reader_citation_open))
        waitFor { workspace.secondaryPaper?.documentId == cited && workspace.secondary?.pageCount == 1 }
    }
}
