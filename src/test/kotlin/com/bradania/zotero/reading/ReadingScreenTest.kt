package com.bradania.zotero.reading

import android.graphics.Bitmap
import android.graphics.Canvas
import android.speech.tts.TextToSpeech
import android.view.KeyEvent
import androidx.activity.ComponentActivity
import androidx.compose.runtime.snapshots.Snapshot
import androidx.compose.ui.node.RootForTest
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.text.AnnotatedString
import com.bradania.zotero.AppScreens
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.ai.useLocalOwnKey
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.keys.Chord
import com.bradania.zotero.keys.KeyDispatcher
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reader.ReaderScreen
import com.bradania.zotero.stubs.OwnKeyLlmServer
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.Appearance
import com.bradania.zotero.ui.PageColor
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode
import org.robolectric.shadows.ShadowLooper
import org.robolectric.shadows.ShadowTextToSpeech

/**
 * Reading mode's jobs through [ReaderScreen], on a workspace built as MainActivity builds one over
 * a paper the test writes: the switch and its paywall, its own appearance, the text column and
 * find, text size, read aloud, the bookmarks dialog, and the column translated by the own key once
 * the reader allows it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1200dp")
// Native graphics for the whole class (its JVM keeps one sandbox): a test reads the drawn pixels.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
class ReadingScreenTest {
    @get:Rule
    val folder = TemporaryFolder()

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: ComponentActivity

    /** A paper of one page with two numbered sections; [sample] papers are read for free. */
    private fun open(sample: Boolean): ReaderController {
        val file = TestPapers.write(File(folder.root, if (sample) "sample.pdf" else "paper.pdf"), TestPapers.SECTIONS)
        val (shown, workspace) = TestPapers.showInReader(OpenPaper(file, documentId = null, filehash = null, title = "Test paper", isSample = sample))
        activity = shown
        val controller = workspace.primary
        waitFor { controller.pageCount == 1 }
        return controller
    }

    /** Opens a free paper and switches it to reading mode, waiting for its column. */
    private fun openReading(): ReaderController {
        val controller = open(sample = true)
        // A slow machine may show the column already; the switch is tapped only while it shows.
        val switch = activity.getString(R.string.reader_reading_mode)
        waitFor { controller.readingMode || hasDescribed(switch) }
        if (!controller.readingMode) tapDescribed(switch)
        waitFor { texts().any { it.contains("Attention lets the reader") } }
        return controller
    }

    private fun waitFor(tries: Int = 300, condition: () -> Boolean) {
        repeat(tries) {
            // The rule's frame clock drives recomposition: the app's own, on the Choreographer, can
            // be left stuck by the reset between tests, and the main thread's sending of state
            // changes with it, so they are sent here.
            Snapshot.sendApplyNotifications()
            compose.mainClock.advanceTimeByFrame()
            ShadowLooper.idleMainLooper()
            // Robolectric draws no frames, so the lazy column composes its rows only when laid out.
            roots().forEach { it.measureAndLayoutForTest() }
            if (condition()) return
            Thread.sleep(25)
        }
        error("timed out; on screen: ${texts()}")
    }

    private fun roots(): List<RootForTest> = AppScreens.roots(activity)

    private fun nodes(): List<SemanticsNode> {
        val roots = roots()
        val all = mutableListOf<SemanticsNode>()
        fun walkNodes(node: SemanticsNode) {
            all += node
            node.children.forEach(::walkNodes)
        }
        roots.forEach { walkNodes(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    /** The first button whose icon is described as [label], if the screen shows one. */
    private fun describedButton(label: String): SemanticsNode? {
        fun described(node: SemanticsNode): Boolean =
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label) ||
                node.children.any(::described)
        return nodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && described(it) }
    }

    private fun hasDescribed(label: String) = describedButton(label) != null

    /** Taps the first button whose icon is described as [label], once the screen shows it. */
    private fun tapDescribed(label: String) {
        var button: SemanticsNode? = null
        waitFor {
            button = describedButton(label)
            button != null
        }
        button!!.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    /** Presses a shortcut as MainActivity hands it to the key dispatcher. */
    private fun press(keyCode: Int, meta: Int) {
        KeyDispatcher.shared.dispatch(Chord.of(KeyEvent(0, 0, KeyEvent.ACTION_DOWN, keyCode, 0, meta))!!)
        KeyDispatcher.shared.release(keyCode)
        ShadowLooper.idleMainLooper()
    }

    private fun texts() = AppScreens.texts(activity)

    /** Whether any window, dialogs and popups included, shows a node [matcher] finds. */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Taps the clickable node that shows [text] once any window, menus and dialogs included, shows it. */
    private fun tapText(text: String, within: SemanticsMatcher = hasAnyAncestor(isDialog() or isPopup())) {
        val target = hasText(text, substring = true) and hasClickAction() and within
        waitFor { shown(target) }
        compose.onAllNodes(target).onFirst().performClick()
    }

    @Test
    fun readingModeShowsTheTextColumnAndAsksAPaidPaperForThePaywallFirst() {
        val locked = open(sample = false)
        tapDescribed(activity.getString(R.string.reader_reading_mode))
        assertFalse(locked.readingMode)
        assertEquals(Analytics.PaywallGate.READING_MODE, Paywall.gate)
        Paywall.dismiss()

        val controller = openReading()
        assertTrue(controller.readingMode)
        assertTrue(texts().toString(), texts().any { it.contains("We trained the model") })
        tapDescribed(activity.getString(R.string.reading_back))
        waitFor { !controller.readingMode }
    }

    @Test
    fun findInTheColumnCountsItsMatches() {
        openReading()
        press(KeyEvent.KEYCODE_F, KeyEvent.META_CTRL_ON)
        waitFor { nodes().any { it.config.getOrNull(SemanticsActions.SetText) != null } }
        val field = nodes().first { it.config.getOrNull(SemanticsActions.SetText) != null }
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString("the"))
        field.config[SemanticsActions.OnImeAction].action!!.invoke()
        waitFor { texts().any { it.endsWith(" / 5") } }
        assertTrue(texts().contains("1 / 5"))
        tapDescribed(activity.getString(R.string.reader_find_next))
        waitFor { texts().contains("2 / 5") }
    }

    @Test
    fun textSizeStepsScaleTheColumnAndAreKept() {
        openReading()
        tapDescribed(activity.getString(R.string.reading_text_larger))
        waitFor { AppPrefs.readingTextScale > 1.05f }
        assertEquals(1.1f, AppPrefs.readingTextScale, 0.001f)
        tapDescribed(activity.getString(R.string.reading_text_smaller))
        waitFor { AppPrefs.readingTextScale < 1.05f }
        assertEquals(1f, AppPrefs.readingTextScale, 0.001f)
    }

    @Test
    fun readAloudSpeaksTheColumnSentenceBySentenceToItsEnd() {
        openReading()
        val start = activity.getString(R.string.read_aloud_start)
        tapDescribed(start)
        // The system's speech engine reports itself ready, then speaks each utterance.
        val engine = shadowOf(ShadowTextToSpeech.getLastTextToSpeechInstance())
        engine.onInitListener.onInit(TextToSpeech.SUCCESS)
        runCatching { waitFor { engine.spokenTextList.any { "eight machines" in it } } }
            .onFailure { throw AssertionError("spoken: ${engine.spokenTextList}", it) }
        assertTrue(engine.spokenTextList.toString(), engine.spokenTextList.first().contains("Introduction"))
    }

    @Test
    fun readAloudStartedAgainOnNothingReadableEndsTheSession() {
        val readAloud = ReadAloudController(TtsReadAloudVoice(RuntimeEnvironment.getApplication()))
        assertTrue(readAloud.start(listOf(ReadAloudBlock("p1", "paragraph", "Eight machines share the work."))))
        assertEquals(ReadAloudController.State.PLAYING, readAloud.state)
        // A restart on a figure alone finds no sentence: nothing speaks, so nothing may show as playing.
        assertFalse(readAloud.start(listOf(ReadAloudBlock("f1", "figure", null))))
        assertEquals(ReadAloudController.State.IDLE, readAloud.state)
        assertEquals(null, readAloud.current)
    }

    @Test
    fun theBookmarksDialogListsAndDeletesABookmark() {
        val controller = openReading()
        press(KeyEvent.KEYCODE_D, KeyEvent.META_CTRL_ON)
        waitFor { controller.readingBookmarks.size == 1 }
        tapDescribed(activity.getString(R.string.reading_more))
        tapText(activity.getString(R.string.reading_bookmarks_list))
        waitFor { shown(hasText(activity.getString(R.string.reading_page_source, 1))) }
        compose.onNode(hasContentDescription(activity.getString(R.string.reader_delete)) and hasClickAction() and hasAnyAncestor(isDialog())).performClick()
        waitFor { shown(hasText(activity.getString(R.string.reading_bookmarks_none))) }
        assertTrue(controller.readingBookmarks.isEmpty())
    }

    @Test
    fun translatingTheColumnAsksForTheOwnKeyOnceAndShowsItsAnswers() = OwnKeyLlmServer().use { llm ->
        // Translation into German with the local server as the own key.
        useLocalOwnKey(llm)
        AppPrefs.updateReadingTranslationTarget("de")
        val controller = openReading()
        tapDescribed(activity.getString(R.string.reading_more))
        tapText(activity.getString(R.string.reading_translation_toggle), within = hasAnyAncestor(isPopup()))
        // Before the column's paragraphs go to the key, the reader is asked.
        val allow = hasText(activity.getString(R.string.ai_own_key_approve_translate)) and hasClickAction() and hasAnyAncestor(isDialog())
        waitFor { shown(allow) }
        assertTrue(llm.completions.isEmpty())
        // The pass that asked ends before the answer, as it has when the reader taps it.
        runBlocking { controller.translation!!.session.join() }
        compose.onNode(allow).performClick()
        val answer = OwnKeyLlmServer.backwards(TestPapers.SECTIONS[1])
        waitFor(tries = 1200) { texts().any { answer in it } }
        assertFalse(shown(allow))
    }

    @Test
    fun readingModeFollowsItsOwnAppearanceAndOnLightThePageColour() {
        AppPrefs.updateAppearance(Appearance.DARK)
        AppPrefs.updateReadingAppearance(Appearance.LIGHT)
        AppPrefs.updatePageColor(PageColor.SEPIA)
        openReading()
        // The column's ground is the colour most of the window shows.
        val window = activity.window.decorView
        val bitmap = Bitmap.createBitmap(window.width, window.height, Bitmap.Config.ARGB_8888).also { window.draw(Canvas(it)) }
        val pixels = IntArray(bitmap.width * bitmap.height).also { bitmap.getPixels(it, 0, bitmap.width, 0, 0, bitmap.width, bitmap.height) }
        assertEquals(Integer.toHexString(PageColor.SEPIA.argb), Integer.toHexString(pixels.groupBy { it }.maxBy { it.value.size }.key))
    }
}
