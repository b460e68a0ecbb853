package com.bradania.zotero.reader

import android.content.ClipboardManager
import android.os.Looper
import android.os.SystemClock
import android.view.MotionEvent
import android.view.View
import com.bradania.zotero.MainActivity
import com.bradania.zotero.TestPapers
import com.bradania.zotero.ai.useLocalOwnKey
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.export.FileFolderDisk
import com.bradania.zotero.export.NotesFolder
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.stubs.OwnKeyLlmServer
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.translation.TranslationShareFile
import com.bradania.zotero.translation.ZoteroTranslationTransport
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.TestLibrary
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.util.concurrent.TimeUnit
import java.time.Duration
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.shadows.ShadowLooper

/**
 * The reader's jobs through [ReaderWorkspace] and [ReaderController] as MainActivity builds them
 * (its `newController` and open sequence), on a pane host of 600 by 800 px and PDFs the test
 * writes: pages, find, selection and copy, annotations, ink, two panes, the shelf and sync, and
 * translation of a selection and of the page's paragraphs with the own key.
 */
@RunWith(RobolectricTestRunner::class)
class ReaderControllerTest {
    @get:Rule val library = TestLibrary()
    @get:Rule val folder = TemporaryFolder()

    private lateinit var activity: MainActivity
    private lateinit var host: ReaderPaneHost
    private val view get() = host.primary

    @Before
    fun start() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        host = ReaderPaneHost(activity)
        // Annotating a paper of one's own is paid: the user starts the trial, as the paywall offers.
        runBlocking { BillingStore.startTrial() }
    }

    @After fun noNotesFolder() = NotesFolder.setForTests(null)

    /** Three pages in large type, "Attention" at the top left of the first, "results" on the second. */
    private fun pdf(file: File = File(folder.root, "paper.pdf")): File = TestPapers.lines(file, 40f, "Attention here", "Second results", "Third")

    private fun paper(name: String = "paper") = OpenPaper(pdf(File(folder.root, "$name.pdf")), null, null, name)

    /** Opens [paper] as MainActivity's open sequence does, shows it in the pane host and waits for its pages. */
    private fun open(paper: OpenPaper, pages: Int = 3): ReaderWorkspace {
        val workspace = ReaderWorkspace(
            activity.newController(paper)!!,
            openSecondary = { second, mirror, page -> activity.newController(second, page, mirror) },
        )
        OpenDocumentsSession.open(paper)
        workspace.attachHost(host)
        layout()
        waitFor { workspace.primary.pageCount == pages }
        return workspace
    }

    private fun layout() {
        host.measure(View.MeasureSpec.makeMeasureSpec(600, View.MeasureSpec.EXACTLY), View.MeasureSpec.makeMeasureSpec(800, View.MeasureSpec.EXACTLY))
        host.layout(0, 0, 600, 800)
    }

    private fun idle(ms: Long) = shadowOf(Looper.getMainLooper()).idleFor(Duration.ofMillis(ms))

    private fun waitFor(condition: () -> Boolean) {
        repeat(1200) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(25)
        }
        error("timed out")
    }

    /**
     * Repeats [gesture] until [done]: a touch before the page is drawn and measured does nothing.
     * Each try waits two seconds for its outcome, so a slow machine doesn't undo a tap by the next.
     */
    private fun until(done: () -> Boolean, gesture: () -> Unit) {
        repeat(20) {
            gesture()
            repeat(80) {
                // The looper's clock moves a frame on, so a tap that waits out its double-tap time lands.
                ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
                if (done()) return
                Thread.sleep(25)
            }
        }
        error("the gesture never took")
    }

    private fun send(action: Int, x: Float, y: Float, down: Long) {
        val event = MotionEvent.obtain(down, SystemClock.uptimeMillis(), action, x, y, 0)
        view.dispatchTouchEvent(event)
        event.recycle()
    }

    /** A touch at one spot held for [holdMs]; a short one is a tap, confirmed once the double-tap window has passed. */
    private fun press(x: Float, y: Float, holdMs: Long = 30) {
        val down = SystemClock.uptimeMillis()
        send(MotionEvent.ACTION_DOWN, x, y, down)
        idle(holdMs)
        send(MotionEvent.ACTION_UP, x, y, down)
        idle(400)
    }

    /** A slow drag that rests at its end. */
    private fun drag(fromX: Float, fromY: Float, toX: Float, toY: Float) {
        val down = SystemClock.uptimeMillis()
        send(MotionEvent.ACTION_DOWN, fromX, fromY, down)
        for (step in 1..8) {
            idle(16)
            send(MotionEvent.ACTION_MOVE, fromX + (toX - fromX) * step / 8, fromY + (toY - fromY) * step / 8, down)
        }
        idle(200)
        send(MotionEvent.ACTION_UP, toX, toY, down)
        idle(100)
    }

    /** A long press on "Attention" selects the word. */
    private fun selectFirstWord(controller: ReaderController) {
        until({ controller.selection != null }) { press(120f, 75f, holdMs = 700) }
        assertEquals("Attention", controller.selection!!.text)
    }

    @Test
    fun opensAtAPageAndReopensWhereItWasLeft() {
        val paper = paper()
        val first = open(paper)
        first.primary.goToPage(2)
        waitFor { first.primary.pageIndex == 2 }
        first.closeReader()
        val again = open(paper).primary
        waitFor { again.pageIndex == 2 }
    }

    @Test
    fun findsTextAndGoesToIt() {
        val controller = open(paper()).primary
        controller.find.open()
        controller.find.submit("results")
        waitFor { controller.find.hits.isNotEmpty() }
        assertEquals(listOf(1), controller.find.hits.map { it.pageIndex })
        waitFor { controller.pageIndex == 1 }
    }

    /** Found from the second page, the scan wraps round to the first; the current hit stays the one on the second. */
    @Test
    fun findFromAMiddlePageKeepsItsHitWhenEarlierPagesMatch() {
        val file = TestPapers.lines(File(folder.root, "words.pdf"), 40f, "One word", "Two word", "Three word")
        val controller = open(OpenPaper(file, null, null, "words")).primary
        controller.goToPage(1)
        waitFor { controller.pageIndex == 1 }
        controller.find.open()
        controller.find.submit("word")
        waitFor { !controller.find.searching && controller.find.hits.size == 3 }
        assertEquals(1, controller.find.hits[controller.find.currentIndex].pageIndex)
    }

    /** A page's thumbnail comes at the width asked for, also after one at another width. */
    @Test
    fun aPageThumbnailComesAtTheWidthAskedFor() {
        val controller = open(paper()).primary
        val nav = runBlocking { controller.structure.thumbnail(0, 120) }
        val figure = runBlocking { controller.structure.thumbnail(0, 1400) }
        assertEquals(120 to 1400, nav?.width to figure?.width)
    }

    @Test
    fun selectsTextAndCopiesItPlainAndWithCitation() {
        val controller = open(paper()).primary
        selectFirstWord(controller)
        assertTrue(controller.copyableCitation!!, controller.copyableCitation!!.startsWith("\u201cAttention"))
        controller.copyWithCitation(controller.copyablePassage!!, Analytics.Surface.PDF)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        waitFor { clipboard.primaryClip?.getItemAt(0)?.text?.contains("Attention") == true }
        assertTrue(controller.notice.isNotEmpty())
    }

    @Test
    fun annotationsAreAddedRecoloredMovedAndDeletedWithUndoAndRedo() {
        val controller = open(paper()).primary
        selectFirstWord(controller)
        controller.highlightSelection()
        waitFor { controller.annotationRows.size == 1 }
        val highlight = controller.annotationRows.single()
        assertEquals("Attention", highlight.text)
        controller.setAnnotationColor(highlight.id, 2)
        waitFor { controller.annotationRows.single().colorArgb != highlight.colorArgb }

        // A sticky note placed on the page, then tapped and dragged further down.
        until({ controller.pointDraft != null }) {
            controller.arm(ArmedTool.Place(ArmedTool.PlaceKind.STICKY))
            press(300f, 400f)
        }
        controller.confirmPointDraft("a note")
        waitFor { controller.annotationRows.size == 2 }
        val sticky = controller.annotationRows.first { it.kind == "sticky_note" }
        until({ controller.selectedHighlightId == sticky.id }) { press(300f, 400f) }
        until({ controller.annotationRows.first { it.id == sticky.id }.pageRects != sticky.pageRects }) {
            drag(300f, 400f, 300f, 600f)
        }

        controller.deleteAnnotation(highlight.id)
        waitFor { controller.annotationRows.size == 1 }
        controller.undo()
        waitFor { controller.annotationRows.size == 2 }
        controller.redo()
        waitFor { controller.annotationRows.size == 1 }
    }

    @Test
    fun inkOnAPage() {
        val controller = open(paper()).primary
        assertTrue(controller.arm(ArmedTool.Pen))
        until({ controller.inkedPageCount == 1 }) { drag(100f, 300f, 400f, 350f) }
    }

    @Test
    fun twoPanesMirrorThePaper() {
        // Five pages, so the third can come to the top of a half-width pane.
        val file = TestPapers.lines(File(folder.root, "long.pdf"), 40f, "One", "Two", "Three", "Four", "Five")
        val workspace = open(OpenPaper(file, null, null, "long"), pages = 5)
        workspace.toggleDualPane()
        layout()
        val mirror = workspace.secondary!!
        assertTrue(workspace.dualPane && mirror.mirror)
        waitFor { mirror.pageCount == 5 }
        // The panes page on their own.
        // A turn before the mirror's pane is measured does nothing, so the panes are laid out and
        // the turn asked again until it lands.
        waitFor { layout(); mirror.goToPage(2); mirror.pageIndex == 2 }
        assertEquals(0, workspace.primary.pageIndex)
        workspace.toggleDualPane()
        assertNull(workspace.secondary)
    }

    /** With a notes folder chosen, a highlight in an open paper reaches that paper's note once the edit's quiet period passes. */
    @Test
    fun aHighlightReachesTheNotesFolderWhileThePaperIsOpen() {
        val notes = folder.newFolder("notes")
        NotesFolder.setForTests({ FileFolderDisk(notes) })
        for (name in listOf("first", "second")) {
            val workspace = open(paper(name))
            selectFirstWord(workspace.primary)
            workspace.primary.highlightSelection()
            // The clock is moved on so the two-second quiet period can pass.
            waitFor { idle(500); File(notes, "$name.md").takeIf { it.exists() }?.readText()?.contains("Attention") == true }
            workspace.closeReader()
        }
    }

    @Test
    fun theShelfWalksTheOpenPapers() {
        val first = paper("first")
        open(first).closeReader()
        val workspace = open(paper("second"))
        assertEquals(listOf("first", "second"), OpenDocumentsSession.papers.map { it.fileId })
        val switched = mutableListOf<OpenPaper>()
        val readerHost = ReaderHost(onSwitchPaper = { switched += it }, onBackToLibrary = {})
        workspace.walkShelf(-1, readerHost)
        assertEquals(listOf(first), switched)
        workspace.walkShelf(1, readerHost)
        assertEquals(ReaderWorkspace.ShelfEdge.LAST, workspace.shelfEdgeNotice)
    }

    /** A ninth paper drops the oldest from the shelf, and from the right pane when it stood there. */
    @Test
    fun aNinthPaperDropsTheOldestAlsoFromTheRightPane() {
        val papers = (1..OpenDocumentsSession.MAX_OPEN + 1).map { paper("shelf$it") }
        papers.dropLast(1).forEach(OpenDocumentsSession::open)
        OpenDocumentsSession.assignRight(papers.first().fileId)
        OpenDocumentsSession.open(papers.last())
        assertEquals(papers.drop(1), OpenDocumentsSession.papers)
        assertNull(OpenDocumentsSession.rightFileId)
    }

    @Test
    fun annotationsAndInkOfALibraryPaperSyncWithTheServer() {
        val server = library.server
        val (item, attachment) = library.addPaper("A paper", pdf().readBytes(), itemType = "book")
        // The paper comes down from the library as its list does it.
        val client = ZoteroClient(activity)
        val fetched = runBlocking { PdfDownloads.fetch(client, activity, client.documents(null).documents.single(), null) }
        val controller = open(OpenPaper(fetched.file, item, fetched.filehash, "A paper")).primary
        assertTrue(controller.canSync)

        selectFirstWord(controller)
        controller.highlightSelection()
        controller.syncAnnotations()
        waitFor {
            server.items(TestLibrary.LIBRARY) { it.optString("itemType") == "annotation" }
                .any { it.optString("parentItem") == attachment && it.optString("annotationText") == "Attention" }
        }
        assertTrue(controller.arm(ArmedTool.Pen))
        until({ controller.inkedPageCount == 1 }) { drag(100f, 300f, 400f, 350f) }
        controller.syncAnnotations()
        // The handwriting goes up as a sidecar file attached to the paper beside its PDF.
        waitFor {
            server.items(TestLibrary.LIBRARY) { it.optString("itemType") == "attachment" && it.optString("parentItem") == item }
                .any { it.optString("filename") != "paper.pdf" && it.has("md5") }
        }
    }

    /** Translation into German with the local server as the own key: its answers are the model's. */
    private fun translatingWithTheOwnKey(check: (OwnKeyLlmServer) -> Unit) = OwnKeyLlmServer().use { llm ->
        useLocalOwnKey(llm)
        AppPrefs.updateReadingTranslationTarget("de")
        check(llm)
    }

    /** Translate on a selected passage: the own key's answer is the selection's translation. */
    @Test
    fun aSelectionIsTranslatedByTheOwnKey() = translatingWithTheOwnKey {
        val controller = open(paper()).primary
        controller.translateSelectionText("Attention", Analytics.Surface.PDF)
        waitFor { controller.selectionTranslation.text != null }
        assertEquals(OwnKeyLlmServer.backwards("Attention"), controller.selectionTranslation.text)
    }

    /** Translation on the page: once the reader allows the own key for the paper, its paragraphs land translated. */
    @Test
    fun paragraphsOnThePageAreTranslatedByTheOwnKey() = translatingWithTheOwnKey { llm ->
        val file = TestPapers.write(File(folder.root, "sections.pdf"), TestPapers.SECTIONS)
        val controller = open(OpenPaper(file, null, null, "sections"), pages = 1).primary
        controller.showPdfTranslation(true)
        val translation = controller.translation!!
        // Before it spends on the key for a paper, the reader asks.
        waitFor { translation.ownKeyApproval != null }
        // The pass that asked ends before the answer, as it has when the reader taps it.
        runBlocking { translation.session.join() }
        translation.approveOwnKey()
        waitFor { translation.state.snapshotForShare().isNotEmpty() }
        // A paragraph with its heading goes to the server alone, and its answer lands as its translation.
        val paragraph = "1 Introduction Attention lets the reader weigh every word of the sentence against the others."
        assertTrue(llm.completions.any { it.getJSONArray("messages").getJSONObject(1).getString("content") == paragraph })
        assertEquals(OwnKeyLlmServer.backwards(paragraph), translation.state.snapshotForShare().values.first())
    }

    /** A translation shared from another device brings its glossary, which the paper's translation takes up. */
    @Test
    fun aSharedTranslationsGlossaryIsAdopted() = translatingWithTheOwnKey {
        val (item, attachment) = library.addPaper("A paper", TestPapers.write(File(folder.root, "sections.pdf"), TestPapers.SECTIONS).readBytes())
        val client = ZoteroClient(activity)
        val fetched = runBlocking { PdfDownloads.fetch(client, activity, client.documents(null).documents.single(), null) }
        // Another device's German share of the paper, beside its PDF.
        val share = library.server.create(
            TestLibrary.LIBRARY,
            JSONObject().put("itemType", "attachment").put("parentItem", item).put("linkMode", "imported_file")
                .put("contentType", ZoteroTranslationTransport.CONTENT_TYPE)
                .put("filename", ZoteroTranslationTransport.generationFilenames(attachment, "de").first()),
        )
        val glossary = "Attention = Aufmerksamkeit"
        library.server.storeFile(TestLibrary.LIBRARY, share, TranslationShareFile.share(attachment, "", "de", TranslationShareFile.timestamp(0), emptyMap(), glossary))
        val controller = open(OpenPaper(fetched.file, item, fetched.filehash, "A paper"), pages = 1).primary
        controller.showPdfTranslation(true)
        val session = controller.translation!!.session
        waitFor { session.glossaryForShare() != null }
        assertEquals(glossary, session.glossaryForShare())
    }
}
