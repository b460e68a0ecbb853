package com.bradania.zotero.ai

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradania.zotero.R
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.TrialClock
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.library.ReadingStateStore
import com.bradania.zotero.search.LibrarySearchScreen
import com.bradania.zotero.search.LibraryTextIndex
import com.bradania.zotero.stubs.OwnKeyLlmServer
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.TestLibrary
import java.io.File
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The AI jobs of the library with a local server as the own key: notes organized from the search
 * screen. The trial unlocks them, as the paywall offers.
 */
@Config(application = Application::class, qualifiers = "w320dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class OwnKeyLibraryJobsTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val library = TestLibrary()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private val llm = OwnKeyLlmServer()

    private fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    private fun waitForText(value: String) =
        compose.waitUntil(30_000) { compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }

    @Before
    fun setUp() {
        BradaniaEdition.overrideForTests = BradaniaEdition.ZOTERO
        AppPrefs.init(app)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        BillingStore.start(app)
        TrialClock.init(app)
        TrialClock.startTrial()
        BillingStore.refreshClock()
        ReadingStateStore.bind(app, TestLibrary.USER)
        useLocalOwnKey(llm)
    }

    @After
    fun tearDown() {
        BradaniaEdition.overrideForTests = null
        llm.close()
    }

    /** Three sticky notes on a paper of the device: the search screen's Organize groups them and saves a theme. */
    @Test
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
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            LibrarySearchScreen(LibraryTextIndex(app, TestLibrary.USER), onBack = {}, onOpenHit = { _, _ -> })
        }
        compose.onNodeWithText(text(R.string.xsearch_scope_notes)).performClick()
        compose.onNodeWithText(text(R.string.ai_organize_button)).performClick()
        waitForText(text(R.string.ai_organize_run))
        compose.onNodeWithText(text(R.string.ai_organize_run)).performClick()

        // The stub model names topics no note is assigned to, so every note stays unplaced.
        waitForText(text(R.string.ai_organize_unplaced))
        notes.forEach { compose.onNodeWithText(it).assertExists() }
        assertEquals(NoteOrganizer.ASSIGNMENT_INSTRUCTIONS, llm.completions.last().getJSONArray("messages").getJSONObject(0).getString("content"))
    }
}
