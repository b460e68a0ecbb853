package com.bradania.zotero.reader

import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.bradania.zotero.AppScreens
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.annotations.AnnotationPosition
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The reader sidebar's panels through [ReaderScreen] on a three-page paper the test writes:
 * thumbnails jump to their page, the annotation list's kind filter hides the other kinds, the
 * history lists an edit and jumps to its page, and the figures list goes to its caption's page.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1200dp")
class ReaderSidebarTest {
    @get:Rule
    val folder = TemporaryFolder()

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: ComponentActivity

    /** The last page's one figure caption. */
    private val CAPTION = "Figure 1: Lines joined into blocks."

    /** Opens a three-page paper in the reader with its sidebar shown on the tab labelled [tab]. */
    private fun open(tab: Int): ReaderController {
        val file = TestPapers.write(File(folder.root, "paper.pdf"), listOf("First page"), listOf("Second page"), listOf("Results", CAPTION))
        val (shown, workspace) = TestPapers.showInReader(OpenPaper(file, documentId = null, filehash = null, title = "Paper"))
        activity = shown
        val controller = workspace.primary
        // The annotations come from the paper's sidecar store, loaded after the pages.
        waitFor { controller.pageCount == 3 && controller.annotations.doc != null }
        tap(described(activity.getString(R.string.reader_sidebar_toggle)))
        tap(described(activity.getString(tab)))
        return controller
    }

    private fun waitFor(condition: () -> Boolean) {
        repeat(800) {
            settle()
            if (condition()) return
            Thread.sleep(25)
        }
        error("timed out; on screen: ${texts()}")
    }

    /**
     * The state changes made outside a composition sent on (as [AppScreens.texts] does), a frame
     * on the rule's clock, what is due on the main looper, then measure and layout: Robolectric
     * draws no frame, so the sidebar's lazy lists compose their rows only here.
     */
    private fun settle() {
        Snapshot.sendApplyNotifications()
        compose.mainClock.advanceTimeByFrame()
        ShadowLooper.idleMainLooper()
        AppScreens.roots(activity).forEach { it.measureAndLayoutForTest() }
        ShadowLooper.idleMainLooper()
    }

    /** Every semantics node on screen, [under] the first node matching it when given. */
    private fun nodes(under: ((SemanticsNode) -> Boolean)? = null): List<SemanticsNode> {
        settle()
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        AppScreens.roots(activity).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        val root = under?.let { all.first(it) } ?: return all
        return all.filter { node -> generateSequence(node) { it.parent }.any { it.id == root.id } }
    }

    private fun texts(nodes: List<SemanticsNode> = nodes()) =
        nodes.flatMap { node -> node.config.getOrNull(SemanticsProperties.Text).orEmpty().map { it.text } }

    private fun described(label: String): (SemanticsNode) -> Boolean = { node ->
        node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label)
    }

    private fun showing(text: String): (SemanticsNode) -> Boolean = { node ->
        node.config.getOrNull(SemanticsProperties.Text).orEmpty().any { it.text == text }
    }

    /** Taps the first clickable node that is or holds a node matching [what], [under] one when given. */
    private fun tap(what: (SemanticsNode) -> Boolean, under: ((SemanticsNode) -> Boolean)? = null) {
        fun holds(node: SemanticsNode): Boolean = what(node) || node.children.any(::holds)
        fun target() = nodes(under).firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && holds(it) }
        // The screen may compose a few frames after the paper's state is in.
        waitFor { target() != null }
        val button = target()!!
        button.config[SemanticsActions.OnClick].action!!.invoke()
        settle()
    }

    /** Adds a [kind] mark on [page] (0-based) as the selection bar lands one. */
    private fun mark(controller: ReaderController, kind: String, text: String, page: Int) = runBlocking {
        controller.annotations.add(kind, listOf(AnnotationPosition(72.0, 712.0, 200.0, 698.0, page + 1)), text, page, emptyList(), null)
    }

    @Test
    fun tappingAThumbnailTurnsToItsPage() {
        val controller = open(R.string.sidebar_thumbnails)
        // Page numbers under the thumbnails; "2" is nowhere else on screen at page 1.
        waitFor { texts().contains("2") }
        tap(showing("2"))
        waitFor { controller.pageIndex == 1 }
    }

    @Test
    fun aKindFilterHidesTheOtherKinds() {
        val controller = open(R.string.sidebar_annotations)
        mark(controller, "highlight", "Marked in yellow", 0)
        mark(controller, "underline", "Underlined words", 1)
        waitFor { texts().containsAll(listOf("Marked in yellow", "Underlined words")) }
        // The chips of the filter bar, which shows once there are two kinds to choose between.
        tap(showing(activity.getString(R.string.reader_underline)), under = described(activity.getString(R.string.annotations_filter)))
        waitFor { !texts().contains("Marked in yellow") }
        assertTrue(texts().contains("Underlined words"))
    }

    @Test
    fun historyListsAnEditAndJumpsToItsPage() {
        val controller = open(R.string.sidebar_annotations)
        mark(controller, "highlight", "Marked on the last page", 2)
        tap(showing(activity.getString(R.string.sidebar_history)))
        val created = activity.getString(R.string.history_action_created)
        waitFor { texts().contains(created) }
        assertFalse(texts().contains(activity.getString(R.string.history_empty)))
        tap(showing(created))
        waitFor { controller.pageIndex == 2 }
    }

    @Test
    fun aFigureInTheListGoesToItsPage() {
        val controller = open(R.string.sidebar_figures)
        waitFor { texts().contains(CAPTION) }
        tap(showing(CAPTION))
        waitFor { controller.pageIndex == 2 }
    }
}
