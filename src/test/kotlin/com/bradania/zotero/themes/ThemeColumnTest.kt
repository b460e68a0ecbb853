package com.bradania.zotero.themes

import android.app.ActivityManager
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.remember
import androidx.compose.runtime.rememberCoroutineScope
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasScrollToIndexAction
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasTestTag
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollToNode
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.unit.dp
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradania.zotero.R
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.TrialClock
import com.bradania.zotero.companion.ResearchThemes
import com.bradania.zotero.companion.ResearchThemesStore
import com.bradania.zotero.reader.NotePassage
import com.bradania.zotero.reader.SendToNote
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.TestLibrary
import com.bradania.zotero.zotero.ThemeZoteroNote
import com.bradania.zotero.zotero.ThemeZoteroSync
import java.util.zip.ZipInputStream
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A research theme in the column beside the reader: made, filled, exported; its suggestions. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ThemeColumnTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val library = TestLibrary()

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun text(id: Int): String = app.getString(id)

    @Before
    fun setUp() {
        AppPrefs.init(app)
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        ResearchThemes.init(app)
        // Each test starts from a device that never started the trial.
        BillingStore.start(app)
        TrialClock.init(app)
        BillingStore.refreshClock()
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        activity.setContent {
            val scope = rememberCoroutineScope()
            val host = remember { ThemeHost(activity, scope, onOpenSource = { _, _ -> }) }
            ThemeColumn(host, 420.dp, onClose = {})
        }
    }

    /** The text of the file the last share sheet carried. */
    private fun sharedFile(): ByteArray {
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            shadowOf(app).peekNextStartedActivity() != null
        }
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        val uri = shared.getParcelableExtra(Intent.EXTRA_STREAM, Uri::class.java)!!
        // Left unclosed: closing a provider's stream fails here on JDK 17, as java.io isn't opened
        // to Robolectric's file descriptor interceptor.
        return app.contentResolver.openInputStream(uri)!!.readBytes()
    }

    /** Picks [label] from the theme's menu. */
    private fun menu(label: Int) {
        compose.onNodeWithContentDescription(text(R.string.library_more)).performClick()
        compose.onNode(hasText(text(label)) and hasAnyAncestor(isPopup())).performClick()
    }

    /** Makes a theme named [name] through the menu's New theme dialog; returns the theme made. */
    private fun newTheme(name: String): ResearchThemesStore.Theme {
        val before = ResearchThemes.store.themes.map { it.fileName }
        menu(R.string.themes_menu_new)
        compose.onNode(hasSetTextAction()).performTextInput(name)
        compose.onNodeWithText(text(R.string.themes_new_create)).performClick()
        // The store writes off the main thread and resumes on it, so the main looper must run. The
        // file name comes from ThemeTemplate's emptied literals, so the new file is looked for, not
        // the typed name.
        compose.waitUntil(10_000) {
            shadowOf(Looper.getMainLooper()).idle()
            ResearchThemes.store.current.let { it != null && it.fileName !in before }
        }
        return ResearchThemes.store.current!!
    }

    @Test
    fun aThemeIsMadeGivenAPassageAndExportedAsMarkdownAndDocx() {
        newTheme("Sleep and memory")

        // A passage sent from a paper, the way the reader sends a selection.
        val passage = SendToNote.format(NotePassage("Sleep consolidates memory.", listOf(2)), "(Walker, p. 3)", markdown = true)
        runBlocking { ResearchThemes.store.send(passage) }
        compose.onNodeWithText("Sleep consolidates memory.", substring = true).assertExists()

        menu(R.string.themes_export_markdown_file)
        assertTrue(String(sharedFile()).contains("Sleep consolidates memory."))

        menu(R.string.themes_export_docx)
        val document = ZipInputStream(sharedFile().inputStream()).use { zip ->
            generateSequence { zip.nextEntry }.first { it.name == "word/document.xml" }
            zip.readBytes().toString(Charsets.UTF_8)
        }
        assertTrue(document.contains("Sleep consolidates memory."))
    }

    @Test
    fun aThemeGoesToTheLibraryAsANote() {
        // Sending to the library is paid: the user starts the trial, as the paywall offers.
        TrialClock.startTrial()
        BillingStore.refreshClock()
        newTheme("Sleep and memory")
        runBlocking { ResearchThemes.store.send(SendToNote.format(NotePassage("Sleep consolidates memory.", listOf(2)), "(Walker, p. 3)", markdown = true)) }

        menu(R.string.themes_export_zotero_note)
        compose.onNodeWithText(text(R.string.themes_zotero_send_action)).performClick()
        compose.waitUntil(20_000) {
            shadowOf(Looper.getMainLooper()).idle()
            library.server.items(TestLibrary.LIBRARY) { it.optString("itemType") == "note" }
                .any { it.getString("note").contains("Sleep consolidates memory.") }
        }
    }

    @Test
    fun aHeadingWithoutALineDeletedFromTheNoteLeavesTheThemeTextAlone() {
        // A heading the text has no line for, then the text's own line.
        val parts = listOf(
            ThemeZoteroNote.Part.Heading(1, "Sleep and memory"),
            ThemeZoteroNote.Part.Own("Sleep consolidates memory.", lines = 0..0),
        )
        // The note as sent, with its heading deleted in Zotero.
        val note = ThemeZoteroNote.pieces(parts, "Sleep and memory", emptyMap(), null).drop(1).joinToString("") { it.html }
        val merged = ThemeZoteroSync.merge("Sleep consolidates memory.", parts, note, "Sleep and memory", null)
        assertEquals("Sleep consolidates memory.", merged)
    }

    @Test
    fun suggestionsWithoutTheFullVersionOfferTheUnlockInstead() {
        // A phone with the memory for suggestions, so only the missing unlock stands in the way.
        shadowOf(app.getSystemService(ActivityManager::class.java))
            .setMemoryInfo(ActivityManager.MemoryInfo().apply { totalMem = 16L shl 30 })
        val made = newTheme("Open questions")
        // Suggestions start from three notes.
        listOf("Does napping help?", "Is REM sleep needed?", "What about caffeine?").forEach { comment ->
            runBlocking { ResearchThemes.store.send(SendToNote.format(NotePassage(null, listOf(0), comment), "", markdown = true)) }
        }

        // An unpaid install can't search its papers, so the section says so and offers the unlock.
        // The section is the outline list's last item, composed only once scrolled to.
        compose.onNode(hasScrollToIndexAction()).performScrollToNode(hasTestTag("theme-suggestions-locked"))
        compose.onNodeWithText(text(R.string.themes_suggest_locked)).assertExists()
        assertEquals(1, ResearchThemes.store.themes.count { it.fileName == made.fileName })
    }
}
