package com.bradania.zotero.reader

import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.bradania.zotero.AppScreens
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.pdf.ScrollMode
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import java.util.concurrent.TimeUnit
import org.junit.Assert.assertEquals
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
 * Moving through a paper in [ReaderScreen]: the footer's seek bar and the scroll mode the reader
 * takes from the app's settings, on a three-page paper the test writes; and where a quoted passage
 * lands in the reading view.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1200dp")
class ReaderNavigationTest {
    @get:Rule
    val folder = TemporaryFolder()

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: ComponentActivity

    /** Polls [condition], a frame of the main looper's clock and a layout pass between looks. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        ShadowLooper.idleMainLooper(16, TimeUnit.MILLISECONDS)
        AppScreens.roots(activity).forEach { it.measureAndLayoutForTest() }
        condition()
    }

    /** The footer's seek bar: the node described as the page seek that takes a progress. */
    private fun seekBar(): SemanticsNode = compose.onAllNodes(
        hasContentDescription(activity.getString(R.string.reader_page_seek)) and
            SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress),
    ).fetchSemanticsNodes().single()

    /** The page view shown in the window (the second pane's stays hidden and unsized). */
    private fun pageView(): PdfPageView {
        fun views(view: View): List<View> =
            listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        return views(activity.window.decorView).filterIsInstance<PdfPageView>().single { it.isShown && it.width > 0 }
    }

    @Test
    fun seekBarTurnsThePageAndTheScrollModeRelaysIt() {
        val file = TestPapers.write(File(folder.root, "paper.pdf"), listOf("One"), listOf("Two"), listOf("Three"))
        val (shown, workspace) = TestPapers.showInReader(OpenPaper(file, documentId = null, filehash = null, title = "Paper", isSample = false))
        activity = shown
        val controller = workspace.primary
        waitFor {
            controller.pageCount == 3 && compose.onAllNodes(SemanticsMatcher.keyIsDefined(SemanticsActions.SetProgress)).fetchSemanticsNodes().isNotEmpty()
        }
        assertEquals(ScrollMode.VERTICAL, controller.scrollMode)

        // The seek bar to the last page: the reader turns there and the bar says so.
        seekBar().config[SemanticsActions.SetProgress].action!!.invoke(2f)
        waitFor { seekBar().config.getOrNull(SemanticsProperties.StateDescription) == "3 / 3" }
        assertEquals(2, controller.pageIndex)
        // The page view scrolls there a frame or more after the bar.
        waitFor { pageView().showsPagePoint(2, 0f) }

        // Page by page: the view shows the same page alone, fitted whole, with nothing to scroll.
        AppPrefs.updateScrollMode(ScrollMode.PAGED)
        waitFor { controller.scrollMode == ScrollMode.PAGED }
        assertEquals(2, controller.pageIndex)
        assertTrue(pageView().showsPagePoint(2, 0f))
        assertFalse(pageView().showsPagePoint(1, 0f))
        assertFalse(pageView().scrollByPixels(-50f))
    }

    @Test
    fun aQuoteLandsOnItsWordsAcrossASoftHyphenInTheRow() {
        val target = ReaderTarget(
            page = 0,
            mode = NoteSource.Mode.PDF,
            annotationId = null,
            blockId = null,
            range = null,
            quote = "information retrieval",
        )
        val rows = listOf(ThemeReveal.ReadingRow("r1", "b1", 1, "Dense infor\u00ADmation retrieval works well."))
        // The row breaks "information" with a soft hyphen; the quote's words still land, from "infor" to "retrieval".
        assertEquals(ThemeReveal.ReadingLanding("r1", 6..27), ThemeReveal.readingLanding(target, rows))
    }
}
