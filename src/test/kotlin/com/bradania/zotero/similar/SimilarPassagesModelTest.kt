package com.bradania.zotero.similar

import android.os.Looper
import android.view.View
import android.view.ViewGroup
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.assert
import androidx.compose.ui.test.hasAnyDescendant
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performSemanticsAction
import androidx.work.WorkInfo
import androidx.work.WorkManager
import androidx.work.testing.TestListenableWorkerBuilder
import com.bradania.zotero.AppScreens
import com.bradania.zotero.MainActivity
import com.bradania.zotero.R
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.edition.EditionStrings
import com.bradania.zotero.reader.PdfPageView
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.TestLibrary
import com.bradania.zotero.zotero.ZoteroClient
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The bundled embedding model: the passage index built with it at start and a selection's similar
 * passages from MainActivity, and its tokenizer's rules.
 */
@RunWith(RobolectricTestRunner::class)
class SimilarPassagesModelTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val library = TestLibrary()

    private lateinit var activity: MainActivity

    /** One page of [paragraphs] in Times of [size], wrapped to its measure below the running-head band, a line apart. */
    private fun paper(size: Float, vararg paragraphs: String): ByteArray = PDDocument().use { doc ->
        val font = PDType1Font(FontName.TIMES_ROMAN)
        PDPageContentStream(doc, PDPage().also(doc::addPage)).use { out ->
            var y = 680f
            for (paragraph in paragraphs) {
                val lines = paragraph.split(' ').fold(listOf("")) { lines, word ->
                    val joined = (lines.last() + " " + word).trim()
                    if (font.getStringWidth(joined) / 1000f * size > 468f) lines + word else lines.dropLast(1) + joined
                }
                for (line in lines + "") {
                    out.beginText(); out.setFont(font, size); out.newLineAtOffset(72f, y); out.showText(line); out.endText()
                    y -= size * 1.2f
                }
            }
        }
        ByteArrayOutputStream().also(doc::save).toByteArray()
    }

    /** Polls [condition] on the rule's clock, running what is due on the main looper between looks. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(30_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun button(label: String) = (hasText(label) or hasContentDescription(label)) and hasClickAction()

    private fun shows(label: String) = compose.onAllNodes(button(label)).fetchSemanticsNodes().isNotEmpty()

    /** Taps the button that reads [label], the last one shown (popups come last). */
    private fun tap(label: String) {
        waitFor { shows(label) }
        compose.onAllNodes(button(label)).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun pageView(): PdfPageView? {
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        return views(activity.window.decorView).filterIsInstance<PdfPageView>().firstOrNull()
    }

    /**
     * Two library papers on the device share a topic: the index the app schedules at start reads
     * and embeds them, and a selection in one finds the other's passage on that topic first, ahead
     * of a passage on another topic that comes before it in its paper.
     */
    @Test
    // 320dp wide: wider, Robolectric never idles once a popup or dialog window opens (robolectric#8460).
    @Config(qualifiers = "w320dp-h1000dp")
    fun theIndexBuiltAtStartFindsTheOtherPapersPassageFirst() {
        val app = library.app
        // The application's start scheduled the index.
        val scheduled = WorkManager.getInstance(app).getWorkInfosForUniqueWork("bradania-similar-index").get()
        assertEquals(WorkInfo.State.ENQUEUED, scheduled.single().state)
        library.startScreens()
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        // The index and the lookup are paid: the user has started the trial, as the paywall offers.
        runBlocking { BillingStore.startTrial() }
        // A whole page of the dance, so that a press anywhere on it lands in the paragraph.
        val dance = "Honeybee foragers that come back to the hive perform a waggle dance on the comb. The angle " +
            "of the waggle run shows the other bees the direction of the flowers, and the length of the run tells " +
            "them how far away the nectar is."
        library.addPaper("Waggle dances", paper(24f, "$dance $dance $dance $dance"))
        val compiler = "A compiler turns each function of the source program into machine instructions. It assigns " +
            "the variables to registers and writes an object file, which the linker joins with the libraries."
        val blossoms = "When a worker bee finds a rich patch of blossoms, it dances for its nestmates inside the colony: " +
            "the orientation of its runs points the way to the food, and their duration gives the distance."
        library.addPaper("Notes on signals", paper(12f, compiler, blossoms))
        // Both papers were downloaded from the library, as its list does it.
        val client = ZoteroClient(app)
        runBlocking { client.documents(null).documents.forEach { PdfDownloads.fetch(client, app, it, null) } }
        // The scheduled index runs, as WorkManager runs it once the phone charges.
        runBlocking { TestListenableWorkerBuilder<PassageIndexWorker>(app).build().doWork() }

        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        compose.onNodeWithText(app.getString(EditionStrings.resolve(app, R.string.home_library_title))).performClick()
        waitFor { compose.onAllNodesWithText("Waggle dances").fetchSemanticsNodes().isNotEmpty() }
        compose.onAllNodesWithText("Waggle dances").onFirst().performClick()
        waitFor { (pageView()?.width ?: 0) > 0 }
        // A press before the page's viewport is laid out does nothing, so it is pressed until it takes.
        val copy = app.getString(R.string.reader_copy)
        var presses = 0
        while (!shows(copy) && presses++ < 10) pageView()!!.let { AppScreens.longPress(it, it.width * 0.25f, it.height * 0.5f) }
        val similar = app.getString(R.string.similar_find)
        if (!shows(similar)) tap(copy)
        tap(similar)
        val results = hasTestTag("similar-result")
        waitFor { compose.onAllNodes(results).fetchSemanticsNodes().size == 2 }
        compose.onAllNodes(results).onFirst().assert(hasAnyDescendant(hasText("a rich patch of blossoms", substring = true)))
    }

    /** Lowercased and unaccented, split at punctuation, then longest pieces first; an unknown rest is [UNK]. */
    @Test
    fun wordPiecesFollowBertsUncasedRules() {
        val vocab = listOf("[PAD]", "[UNK]", "[CLS]", "[SEP]", "the", "cafe", "token", "##izer", "##s", ",", "!")
        val tokenizer = WordPieceTokenizer.fromLines(vocab)
        assertArrayEquals(intArrayOf(2, 4, 5, 6, 7, 8, 9, 1, 10, 3), tokenizer.encode("The Café tokenizers, qwz!"))
        assertArrayEquals(intArrayOf(2, 3), tokenizer.encode("  "))
    }
}
