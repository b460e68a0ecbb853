package com.bradania.zotero.ai

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.BradaniaApplication
import com.bradania.zotero.MainActivity
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.TrialClock
import com.bradania.zotero.companion.ResearchThemes
import com.bradania.zotero.edition.EditionStrings
import com.bradania.zotero.export.PaperCardBatch
import com.bradania.zotero.library.LibraryScreen
import com.bradania.zotero.stubs.OwnKeyLlmServer
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.TestLibrary
import java.io.ByteArrayOutputStream
import java.io.File
import kotlinx.coroutines.test.StandardTestDispatcher
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * The AI jobs of the library with a local server as the own key: notes organized from the search
 * screen, and paper cards made over the library, kept and shown in the card table. The trial
 * unlocks them, as the paywall offers.
 */
@Config(application = Application::class, qualifiers = "w320dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class OwnKeyLibraryJobsTest {
    /**
     * Effects resume on the main thread, as the app's do: with the rule's default dispatcher the
     * card table's rows, loaded off it, were set from a worker while the table's dialog composed
     * and never shown.
     */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())
    @get:Rule val library = TestLibrary()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val llm = OwnKeyLlmServer()

    private fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    /** Waits for [value] on screen, running what is due on the main looper between looks (the card table's rows load off it). */
    private fun waitForText(value: String) = compose.waitUntil(30_000) {
        ShadowLooper.idleMainLooper()
        compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()
    }

    @Before
    fun setUp() {
        library.startScreens()
        TrialClock.startTrial()
        BillingStore.refreshClock()
        useLocalOwnKey(llm)
    }

    @After
    fun tearDown() {
        // The card run lives as long as the app: the next test starts from a closed one.
        PaperCardBatch.shared.cancel()
        PaperCardBatch.shared.dismiss()
        llm.close()
    }

    /**
     * From MainActivity, three sticky notes on a paper of the device: the search screen's Organize
     * groups them and saves a theme, and Open themes shows it in the themes sheet.
     */
    @Test
    @Config(application = BradaniaApplication::class)
    fun notesAreOrganizedFromTheSearchScreen() {
        val pdf = File(AccountStore.filesDir(app, TestLibrary.USER).apply { mkdirs() }, "margins.pdf")
        PDDocument().use { doc -> doc.addPage(PDPage()); doc.save(pdf) }
        val notes = listOf("Attention weights", "Positional encoding", "Layer normalization")
        val annotations = JSONArray(notes.mapIndexed { i, note ->
            val corner = { x: Int -> JSONObject().put("x", x).put("y", 100 * i) }
            JSONObject().put("id", "n$i").put("kind", "sticky_note").put("comment", note)
                .put("positions", JSONArray().put(JSONObject().put("page", 1).put("top_left", corner(10)).put("bottom_right", corner(20))))
        })
        AnnotationSidecarStore.sidecarFor(pdf).writeText(JSONObject().put("annotations", annotations).toString())
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText(text(EditionStrings.resolve(app, R.string.home_library_title))).performClick()
        compose.onNodeWithContentDescription(text(R.string.xsearch_title)).performClick()
        compose.onNodeWithText(text(R.string.xsearch_scope_notes)).performClick()
        compose.onNodeWithText(text(R.string.ai_organize_button)).performClick()
        waitForText(text(R.string.ai_organize_run))
        compose.onNodeWithText(text(R.string.ai_organize_run)).performClick()

        // The stub model names topics no note is assigned to, so every note stays unplaced.
        waitForText(text(R.string.ai_organize_unplaced))
        notes.forEach { compose.onNodeWithText(it).assertExists() }
        assertEquals(NoteOrganizer.ASSIGNMENT_INSTRUCTIONS, llm.completions.last().getJSONArray("messages").getJSONObject(0).getString("content"))

        compose.onNodeWithText(text(R.string.ai_organize_save_copy)).performClick()
        waitForText(text(R.string.ai_organize_open_themes))
        compose.onNodeWithText(text(R.string.ai_organize_open_themes)).performClick()
        waitForText(ResearchThemes.store.current!!.title)
        compose.onNodeWithText(text(R.string.xsearch_hint)).assertDoesNotExist()
    }

    /** A paper on the library server, downloaded, then carded by the own key from the library's menu. */
    private fun makeCards() {
        library.addPaper("Pre-training deep bidirectional encoders", ByteArrayOutputStream().also { TestPapers.write(it, TestPapers.SECTIONS) }.toByteArray(), filename = "bert.pdf")
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            LibraryScreen(onOpenPaper = { _, _ -> }, onOpenSample = {}, onClose = {})
        }
        waitForText("Pre-training deep bidirectional encoders")
        overflow(text(R.string.library_sync_download_missing, 1))
        waitForText(text(R.string.library_badge_offline))
        overflow(text(R.string.library_batch_cards))
        compose.onNodeWithText(text(R.string.ai_cards_run)).performClick()
        waitForText(text(R.string.ai_cards_table_open))
        assertEquals(PaperCardBuilder.INSTRUCTIONS, llm.completions.single().getJSONArray("messages").getJSONObject(0).getString("content"))
    }

    private fun overflow(item: String) {
        compose.onNodeWithContentDescription(text(R.string.library_more)).performClick()
        compose.onNodeWithText(item).performScrollTo().performClick()
    }

    /** A made card is kept with its paper: the card table opened again from the library reads and shows it. */
    @Test
    fun cardsAreMadeKeptAndShownInTheTable() {
        makeCards()
        compose.onNodeWithText(text(R.string.settings_cancel)).performClick()
        overflow(text(R.string.library_batch_cards))
        waitForText(text(R.string.ai_cards_table_open))
        compose.onNodeWithText(text(R.string.ai_cards_table_open)).performClick()
        waitForText(text(R.string.ai_cards_open_card))
        assertTrue(compose.onAllNodesWithText("Pre-training deep bidirectional encoders").fetchSemanticsNodes().isNotEmpty())
    }

    /** A finding that begins with the word None and cites its passage is kept; a bare NONE leaves its field empty. */
    @Test
    fun aCitedFindingStartingWithNoneIsKept() {
        val passage = PaperCardPassage(1, 0, "None of the groups improved after the training.", null)
        val card = PaperCardBuilder.parse("Q: NONE\nF: None of the groups improved after the training [P1].", listOf(passage), "stub")
        assertEquals(emptyList<PaperCardSentence>(), card.fields[PaperCardField.QUESTION])
        assertEquals(listOf(PaperCardSentence("None of the groups improved after the training", listOf(1))), card.fields[PaperCardField.FINDINGS])
    }
}
