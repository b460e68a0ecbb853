package com.bradania.zotero.reading

import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.TextLayoutResult
import com.bradania.zotero.AppScreens
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.reader.SamplePaper
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Markup in reading mode's column, on the sample paper opened as MainActivity opens it: a long
 * press selects a word, and the selection bar highlights or underlines it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1200dp")
// Legacy graphics lays text out with no real glyph widths, so a word's box and the column's hit
// test disagree and the press lands off the word.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadingMarkupTest {
    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: ComponentActivity

    private val paragraph = "This short paper is the sample that ships with the app."

    private fun waitFor(condition: () -> Boolean) = AppScreens.waitFor(activity, compose.mainClock::advanceTimeByFrame, condition)

    /** Long-presses [word] of the column's first paragraph where its layout puts it, then taps [verb]. */
    private fun mark(word: String, verb: Int) {
        val text = compose.onNode(hasText(paragraph, substring = true))
        val layouts = mutableListOf<TextLayoutResult>()
        text.fetchSemanticsNode().config[SemanticsActions.GetTextLayoutResult].action!!.invoke(layouts)
        val at = layouts.first().getBoundingBox(paragraph.indexOf(word) + 1).center
        text.performTouchInput { longClick(at) }
        val button = hasText(activity.getString(verb)) and hasClickAction()
        waitFor { compose.onAllNodes(button).fetchSemanticsNodes().isNotEmpty() }
        compose.onNode(button).performClick()
    }

    @Test
    fun aLongPressedWordIsHighlightedAndUnderlinedFromTheSelectionBar() {
        val (shown, workspace) = TestPapers.showInReader(SamplePaper.paper(RuntimeEnvironment.getApplication()))
        activity = shown
        val controller = workspace.primary
        waitFor { controller.pageCount > 0 }
        // The sample is read for free, so the switch opens the column at once.
        val switch = hasContentDescription(activity.getString(R.string.reader_reading_mode)) and hasClickAction()
        waitFor { controller.readingMode || compose.onAllNodes(switch).fetchSemanticsNodes().isNotEmpty() }
        if (!controller.readingMode) compose.onNode(switch).performClick()
        waitFor { AppScreens.texts(activity).any { paragraph in it } }
        // The guide's offer comes a moment after the paper opens and lies over the selection bar, so
        // it is closed first, as a reader would.
        val offer = activity.getString(R.string.reader_guide_offer_title)
        waitFor { offer in AppScreens.texts(activity) }
        compose.onNode(hasText(activity.getString(R.string.common_close)) and hasClickAction()).performClick()
        waitFor { offer !in AppScreens.texts(activity) }

        mark("ships", R.string.reader_highlight)
        waitFor { controller.annotations.highlights.any { it.kind == "highlight" } }
        assertEquals("ships", controller.annotations.highlights.single().text)
        mark("sample", R.string.reader_underline)
        waitFor { controller.annotations.highlights.any { it.kind == "underline" } }
        assertEquals("sample", controller.annotations.highlights.single { it.kind == "underline" }.text)
    }
}
