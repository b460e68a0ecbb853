package com.bradania.zotero.reader

import android.graphics.Bitmap
import android.graphics.Canvas
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.text.AnnotatedString
import androidx.lifecycle.lifecycleScope
import android.view.View
import android.view.ViewGroup
import com.bradania.zotero.AppScreens
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.ink.InkPoint
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.launch
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper

/**
 * The reader's jobs through [ReaderScreen], on a workspace built as MainActivity builds one, over
 * a paper the test writes: its pages and footer, find, the sidebar, tools behind the paywall, and
 * hiding annotations.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1200dp")
// Native graphics for the whole class (its JVM keeps one sandbox): a test reads the drawn pixels.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReaderScreenTest {
    @get:Rule
    val folder = TemporaryFolder()

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: ComponentActivity

    /** Three pages of text, the second titled in the outline. */
    private fun paper(sample: Boolean = false): OpenPaper {
        val file = File(folder.root, if (sample) "sample.pdf" else "paper.pdf")
        PDDocument().use { doc ->
            val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            val outline = PDDocumentOutline()
            listOf("Attention on the first page", "Second page of results", "Third page").forEachIndexed { i, line ->
                val page = PDPage()
                doc.addPage(page)
                PDPageContentStream(doc, page).use {
                    it.beginText()
                    it.setFont(font, 14f)
                    it.newLineAtOffset(72f, 700f)
                    it.showText(line)
                    it.endText()
                }
                if (i == 1) outline.addLast(PDOutlineItem().apply { title = "Results"; destination = PDPageFitDestination().apply { setPage(page) } })
            }
            doc.documentCatalog.documentOutline = outline
            doc.save(file)
        }
        return OpenPaper(file, documentId = null, filehash = null, title = "Test paper", isSample = sample)
    }

    /** Opens [paper] in the reader as MainActivity does and waits for its pages. */
    private fun open(paper: OpenPaper): ReaderWorkspace {
        val (shown, workspace) = TestPapers.showInReader(paper)
        activity = shown
        val controller = workspace.primary
        // The pages and the footer's page count: the screen may compose after the pages are counted.
        // The marks' sidecar loads after the pages, and a mark added before it would be dropped.
        waitFor { controller.pageCount == 3 && texts().contains("3") && controller.annotations.doc != null }
        return workspace
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(800) {
            settle()
            if (condition()) return
            Thread.sleep(25)
        }
        error("timed out; on screen: ${texts()}")
    }

    private fun roots(): List<RootForTest> = AppScreens.roots(activity)

    /**
     * Sends on the state changes made outside a composition and moves Compose's test clock a
     * frame on (the rule's frame clock drives recomposition; the app's own, on the Choreographer,
     * can be left stuck by the reset between tests, and the main thread's sending of changes
     * with it) and the main looper's clock with it, running what falls due, then Compose's
     * measure and layout: Robolectric draws no frame, so lazy lists (the sidebar's, the find
     * bar's hits) compose their rows only here.
     */
    private fun settle() {
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeByFrame()
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        roots().forEach { it.measureAndLayoutForTest() }
        ShadowLooper.idleMainLooper()
    }

    private fun nodes(): List<SemanticsNode> {
        settle()
        val all = mutableListOf<SemanticsNode>()
        fun walkNodes(node: SemanticsNode) {
            all += node
            node.children.forEach(::walkNodes)
        }
        roots().forEach { walkNodes(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    /** Taps the first button whose icon or label is described as [label]. */
    private fun tapDescribed(label: String) {
        fun described(node: SemanticsNode): Boolean =
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label) ||
                node.children.any(::described)
        val button = nodes().first { it.config.getOrNull(SemanticsActions.OnClick) != null && described(it) }
        button.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    private fun texts() = nodes().flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    @Test
    fun showsThePagesInTheFooterAndFollowsThePageTurned() {
        val workspace = open(paper())
        assertTrue(nodes().isNotEmpty())
        // The page view is in the window, attached to the paper's controller.
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        assertTrue(views(activity.window.decorView).any { it is PdfPageView && it.width > 0 })
        // The footer follows the page shown, whichever the view settled on first.
        // Asked again while waiting: the view's first settling may land after the first ask.
        waitFor { workspace.primary.goToPage(0); texts().contains("1") }
        waitFor { workspace.primary.goToPage(2); texts().contains("3") }
        assertEquals(2, workspace.primary.pageIndex)
    }

    @Test
    fun findBarFindsTheTextAndListsItsPage() {
        val workspace = open(paper())
        tapDescribed(activity.getString(R.string.reader_find))
        assertTrue(workspace.primary.find.active)
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("results"))
        waitFor { workspace.primary.find.hits.isNotEmpty() }
        assertEquals(listOf(1), workspace.primary.find.hits.map { it.pageIndex })
        waitFor { texts().contains(activity.getString(R.string.sidebar_page_n, 2)) }
    }

    @Test
    fun sidebarShowsTheOutlineAndJumpsToItsEntry() {
        val workspace = open(paper())
        tapDescribed(activity.getString(R.string.reader_sidebar_toggle))
        assertTrue(workspace.primary.sidebarVisible)
        tapDescribed(activity.getString(R.string.sidebar_outline))
        waitFor { texts().contains("Results") }
        AppScreens.tap(activity, "Results")
        waitFor { workspace.primary.pageIndex == 1 }
        tapDescribed(activity.getString(R.string.sidebar_annotations))
        waitFor { texts().contains(activity.getString(R.string.sidebar_no_annotations)) }
    }

    @Test
    fun aPaperThatNeverSyncsShowsNoMarksWaitingToSync() {
        val controller = open(paper()).primary
        activity.lifecycleScope.launch { controller.annotations.add("highlight", listOf(AnnotationPosition(72.0, 712.0, 200.0, 698.0, 1)), "Attention", 0, emptyList(), null) }
        // The highlight waits for a push, but an own paper with no account never syncs.
        waitFor { texts().contains("${activity.getString(R.string.reader_status_annotations)} 1") }
        assertEquals(1, controller.pendingSyncCount)
    }

    @Test
    fun annotationToolsAskForThePaywallUnlessThePaperIsFree() {
        val locked = open(paper())
        tapDescribed(activity.getString(R.string.reader_sticky))
        assertNull(locked.primary.armedTool)
        // The markup hint needs nothing unlocked: it only says what to do.
        tapDescribed(activity.getString(R.string.reader_highlight))
        assertEquals(ArmedTool.MarkupHint("highlight"), locked.primary.armedTool)
        assertTrue(texts().contains(activity.getString(R.string.reader_hint_highlight)))

        val free = open(paper(sample = true))
        tapDescribed(activity.getString(R.string.reader_sticky))
        assertEquals(ArmedTool.Place(ArmedTool.PlaceKind.STICKY), free.primary.armedTool)
        assertTrue(texts().contains(activity.getString(R.string.reader_place_sticky)))
    }

    /** How many pixels of the page view [matches] takes by their red, green and blue. */
    private fun pagePixels(matches: (Int, Int, Int) -> Boolean): Int {
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        val page = views(activity.window.decorView).filterIsInstance<PdfPageView>().single { it.width > 0 }
        val bitmap = Bitmap.createBitmap(page.width, page.height, Bitmap.Config.ARGB_8888).also { page.draw(Canvas(it)) }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        return pixels.count { matches(it shr 16 and 0xff, it shr 8 and 0xff, it and 0xff) }
    }

    @Test
    fun hideAnnotationsHidesTheScopesKindsKeepsTheInkAndShowsThemAgain() {
        AppPrefs.updateHideScope(setOf(ReaderController.HideOption.MARKUP, ReaderController.HideOption.STICKY))
        // A paper of one page, so that no page an earlier test left open is shown instead.
        val file = TestPapers.write(File(folder.root, "marks.pdf"), TestPapers.SECTIONS)
        val (shown, workspace) = TestPapers.showInReader(OpenPaper(file, documentId = null, filehash = null, title = "Marks", isSample = false))
        activity = shown
        val controller = workspace.primary
        // The sidecars load after the pages; marks added before them would be dropped.
        waitFor { controller.pageCount == 1 && controller.annotations.doc != null && controller.ink.doc != null }
        // A yellow highlight and sticky note, and a green stroke, each followed by the overlay's
        // redraw as the reader's own tools do: a mark only in the models waits for the next render.
        val added = activity.lifecycleScope.launch {
            controller.createAnnotation("highlight", listOf(AnnotationPosition(72.0, 712.0, 300.0, 698.0, 1)), "Attention", 0, emptyList())
            controller.createAnnotation("sticky_note", listOf(AnnotationPosition(400.0, 600.0, 420.0, 580.0, 1)), "ask", 0, emptyList())
            controller.ink.addStroke(0, "paper", listOf(InkPoint(100.0, 300.0, 0.0, 0.5), InkPoint(300.0, 350.0, 0.1, 0.5)), "#00ff00ff", 3.0)
            controller.handwriting.refreshOverlay()
        }
        waitFor { added.isCompleted && pagePixels { r, _, b -> r - b > 60 } > 0 && pagePixels { r, g, _ -> g - r > 100 } > 0 }
        val hide = activity.getString(R.string.reader_hide_annotations)
        tapDescribed(hide)
        waitFor { pagePixels { r, _, b -> r - b > 60 } == 0 && pagePixels { r, g, _ -> g - r > 100 } > 0 }
        compose.onNode(hasContentDescription(hide)).assertIsOn()
        tapDescribed(hide)
        waitFor { pagePixels { r, _, b -> r - b > 60 } > 0 }
        compose.onNode(hasContentDescription(hide)).assertIsOff()
    }
}
