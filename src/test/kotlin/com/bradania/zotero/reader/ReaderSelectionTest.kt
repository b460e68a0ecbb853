package com.bradania.zotero.reader

import android.content.ClipboardManager
import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import com.bradania.zotero.AppScreens
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.ai.useLocalOwnKey
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.stubs.OwnKeyLlmServer
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The selection bar of [ReaderScreen]: a long press on the page selects a word, and the bar's
 * Copy puts it on the clipboard and its Translate shows its translation by the own key.
 */
@RunWith(RobolectricTestRunner::class)
// 320dp wide: wider, Robolectric never idles once a popup window opens (robolectric#8460).
@Config(qualifiers = "w320dp-h1000dp")
class ReaderSelectionTest {
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var activity: ComponentActivity

    /** One page of "Attention" in large type on every line, so a press anywhere on it lands on the word. */
    private fun paper(): File = PDDocument().use { doc ->
        val page = PDPage().also(doc::addPage)
        PDPageContentStream(doc, page).use { out ->
            (0 until 18).forEach { line ->
                out.beginText(); out.setFont(PDType1Font(FontName.HELVETICA), 40f)
                out.newLineAtOffset(72f, 740f - 40f * line); out.showText("Attention"); out.endText()
            }
        }
        File(folder.root, "paper.pdf").also(doc::save)
    }

    /** Polls [condition] on the rule's clock, running what is due on the main looper between looks. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun button(label: String) = (hasText(label) or hasContentDescription(label)) and hasClickAction()

    private fun count(label: String) = compose.onAllNodes(button(label)).fetchSemanticsNodes().size

    /** Taps the button that reads [label], the last one shown (popups come last). */
    private fun tap(label: String) {
        waitFor { count(label) > 0 }
        compose.onAllNodes(button(label)).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun pageView(): PdfPageView {
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        return views(activity.window.decorView).filterIsInstance<PdfPageView>().first()
    }

    /** A long press on the page at ([x], [y]), a moment after the page last moved. */
    private fun longPress(x: Float, y: Float) = AppScreens.longPress(pageView(), x, y)

    @Test
    fun theSelectionBarCopiesAndTranslatesTheSelection() = OwnKeyLlmServer().use { llm ->
        // Translation into German with the local server as the own key, on the trial the paywall offers.
        useLocalOwnKey(llm)
        AppPrefs.updateReadingTranslationTarget("de")
        BillingStore.start(RuntimeEnvironment.getApplication())
        runBlocking { BillingStore.startTrial() }
        val (shown, workspace) = TestPapers.showInReader(OpenPaper(paper(), null, null, "Attention"))
        activity = shown
        val controller = workspace.primary
        waitFor { controller.pageCount == 1 && pageView().width > 0 }
        // A lone page stands centred in the view; the word spans 12% to 40% of its width on every line.
        // A press before the page's viewport is laid out does nothing, so it is pressed until it takes.
        val view = pageView()
        var presses = 0
        while (controller.selection == null && presses++ < 10) longPress(view.width * 0.25f, view.height * 0.5f)
        waitFor { controller.selection != null }
        val selected = controller.selection!!.text
        // On a narrow bar Copy opens a menu whose first item copies.
        val copy = activity.getString(R.string.reader_copy)
        val clipboard = activity.getSystemService(ClipboardManager::class.java)!!
        fun copied() = clipboard.primaryClip?.getItemAt(0)?.text == selected
        tap(copy)
        waitFor { copied() || count(copy) > 1 }
        if (!copied()) tap(copy)
        waitFor { copied() }
        tap(activity.getString(R.string.reading_translation_toggle))
        val translated = OwnKeyLlmServer.backwards(selected)
        waitFor { compose.onAllNodes(hasText(translated, substring = true)).fetchSemanticsNodes().isNotEmpty() }
    }
}
