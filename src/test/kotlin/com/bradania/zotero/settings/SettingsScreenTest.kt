/*
 * Shows SettingsScreen in Robolectric activities and checks that what its rows change reaches
 * AppPrefs and the other stores, and survives an activity recreation or a fresh start. setUp
 * starts the same pieces the application class would, with WorkManager on a synchronous executor.
 * freshPrefs reproduces a fresh start: it nulls AppPrefs' private store field by reflection and
 * inits again, so later reads come from the preferences file. Tests configured with
 * BradaniaApplication start MainActivity and reach settings from the home tile; the others set the
 * screen straight into a ComponentActivity through show.
 */
package com.bradania.zotero.settings

import android.app.Application
import android.content.Context
import android.content.Intent
import android.net.Uri
import android.os.Looper
import android.view.KeyEvent
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.remember
import androidx.compose.ui.test.assertIsOff
import androidx.compose.ui.test.assertIsOn
import androidx.compose.ui.test.assertIsSelected
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isEnabled
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradania.zotero.AppScreens
import com.bradania.zotero.BradaniaApplication
import com.bradania.zotero.MainActivity
import com.bradania.zotero.R
import com.bradania.zotero.cite.CitationKeyForm
import com.bradania.zotero.cite.CitationStylePreference
import com.bradania.zotero.cite.styles.CitationStyle
import com.bradania.zotero.course.AndroidCourse
import com.bradania.zotero.course.CourseField
import com.bradania.zotero.diagnostics.DiagnosticUpload
import com.bradania.zotero.edition.EditionStrings
import com.bradania.zotero.filesync.FileSyncMode
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.filesync.LinkedFolderSaf
import com.bradania.zotero.filesync.WebDavAccounts
import com.bradania.zotero.handwriting.HandwritingSearch
import com.bradania.zotero.keys.Chord
import com.bradania.zotero.keys.KeyAction
import com.bradania.zotero.keys.KeyMap
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.observability.Observability
import com.bradania.zotero.pdf.ScrollMode
import com.bradania.zotero.reader.FindTintColor
import com.bradania.zotero.reader.PdfPageView
import com.bradania.zotero.stubs.DiagnosticsServer
import com.bradania.zotero.sync.WatchFolderMode
import com.bradania.zotero.translation.TranslationStartup
import com.bradania.zotero.ui.Appearance
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.ui.PageColor
import com.bradania.zotero.webdav.ServerUrl
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.android.controller.ActivityController
import org.robolectric.annotation.Config

/** The settings screen as MainActivity shows it: its sections keep what the rows change; diagnostics. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class SettingsScreenTest {
    @get:Rule val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()

    private fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    @Before
    fun setUp() {
        // What BradaniaApplication starts before any screen.
        AppPrefs.init(app)
        // SynchronousExecutor runs enqueued work on the calling thread, so work a settings row
        // schedules completes before the next test step.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        AccountStore.init(app)
        TranslationStartup.install(app)
        DiagnosticLog.init(app)
    }

    /** Shows settings in [controller]'s activity, opened at [category]. */
    private fun show(controller: ActivityController<ComponentActivity>, category: SettingsCategory? = null) {
        controller.get().setContent {
            // remember keeps the chosen category across recompositions. With the default null, no
            // section is open and the tests pick one through open.
            val selected = remember { mutableStateOf(category) }
            SettingsScreen(selected, ZoteroClient(app), null, null, onClose = {})
        }
    }

    /**
     * Sections are found by their label text, so open works only while the section list shows;
     * this is why the tests call back between sections.
     */
    private fun open(category: SettingsCategory) =
        compose.onNodeWithText(text(category.label)).performClick()

    /**
     * Back is found by its content description, so the button has no visible text to match.
     */
    private fun back() = compose.onNodeWithContentDescription(text(R.string.settings_back)).performClick()

    @Test
    fun settingsChangedInEachSectionAreKeptAfterRecreating() {
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        show(controller)
        // The citation-key row shows a sample key wrapped in the LaTeX form, and that exact text
        // is what the test taps and later checks.
        val latex = CitationKeyForm.LATEX.wrap("devlin2019bert")
        open(SettingsCategory.READER)
        compose.onNodeWithText(latex).performScrollTo().performClick()
        back()
        open(SettingsCategory.TRANSLATION)
        compose.onNodeWithText(text(R.string.reader_translation_target_off)).performScrollTo().performClick()
        back()
        open(SettingsCategory.DATA)
        compose.onNodeWithText(text(R.string.settings_rename_network)).performScrollTo().performClick()

        // recreate destroys and rebuilds the activity, and the new instance starts with no
        // content, so show must set the screen again.
        controller.recreate()
        show(controller)
        open(SettingsCategory.READER)
        compose.onNodeWithText(latex).performScrollTo().assertIsSelected()
        back()
        open(SettingsCategory.TRANSLATION)
        compose.onNodeWithText(text(R.string.reader_translation_target_off)).performScrollTo().assertIsSelected()
        back()
        open(SettingsCategory.DATA)
        compose.onNodeWithText(text(R.string.settings_rename_network)).performScrollTo().assertIsOff()
        // The rows wrote through AppPrefs, which is what a later start reads.
        assertEquals(CitationKeyForm.LATEX, AppPrefs.citationKeyForm)
        // Choosing the off row for the translation target stores an empty string.
        assertEquals("", AppPrefs.readingTranslationTarget)
        assertFalse(AppPrefs.renameNetworkLookup)
    }

    /** A fresh start of AppPrefs on this test's application: it reads its file again, over what it holds in memory. */
    private fun freshPrefs() {
        // Clearing the static field makes init build the store anew, instead of keeping the
        // instance bound to an earlier application.
        AppPrefs::class.java.getDeclaredField("store").apply { isAccessible = true }.set(null, null)
        AppPrefs.init(app)
    }

    @Test
    fun theOtherSectionsKeepWhatTheirRowsStoreAcrossAFreshStart() {
        val user = ZoteroClient(app).userId
        // One change over the factory map, Ctrl+J for find, compared later through its encoded
        // form.
        val shortcuts = KeyMap.factory.assign(KeyAction.FIND, Chord(ctrl = true, keyCode = KeyEvent.KEYCODE_J))
        // AppPrefs and the course store may still hold an earlier test's application: they are started on this one first.
        freshPrefs()
        // Reset next to freshPrefs, so the course store is bound to this application as well.
        AndroidCourse.resetForTests()
        // What the rows of General, Reader, Sync, Purchase and Data call when changed.
        AppPrefs.updateKeyMap(shortcuts)
        AndroidCourse.store(app).choose(CourseField.MATH)
        AppPrefs.updatePageColor(PageColor.SEPIA)
        CitationStylePreference.choose(CitationStyle.MLA)
        HandwritingSearch.setEnabled(app, false)
        WebDavAccounts.save(app, user, FileSyncMode.WEBDAV, ServerUrl.Scheme.HTTPS, "dav.example.org/zotero", "ada", "secret")
        LinkedFolderSaf.adopt(app, user, Uri.parse("content://com.android.externalstorage.documents/tree/primary%3APapers"))
        AppPrefs.updateTrialReminders(false)
        AppPrefs.updateWatchFolderMode(WatchFolderMode.RENAME_ONLY)
        // A find tint an earlier run stored, while this run still holds the default.
        app.getSharedPreferences("bradania-prefs", Context.MODE_PRIVATE).edit().putString("findTintColor", FindTintColor.GREEN.name).commit()

        // A second fresh start: each assert below reads its value back from storage, not from
        // memory set above.
        freshPrefs()
        AndroidCourse.resetForTests()
        assertEquals(shortcuts.encode(), AppPrefs.keyMap.encode())
        assertEquals(CourseField.MATH, AndroidCourse.store(app).field)
        assertEquals(PageColor.SEPIA, AppPrefs.pageColor)
        assertEquals(FindTintColor.GREEN, AppPrefs.findTintColor)
        assertEquals(CitationStyle.MLA, AppPrefs.citationStyle)
        assertFalse(AppPrefs.handwritingSearchEnabled)
        val webDav = WebDavAccounts.state(app, user)
        assertEquals(FileSyncMode.WEBDAV to "ada", webDav.settings.mode to webDav.settings.username)
        // The password is only checked as present; its value is not read back.
        assertTrue(webDav.hasPassword)
        // The adopted tree URI comes back from LinkedFiles.base as the same string that was
        // adopted.
        assertEquals("content://com.android.externalstorage.documents/tree/primary%3APapers", LinkedFiles.base(app, user))
        assertFalse(AppPrefs.trialReminders)
        assertEquals(WatchFolderMode.RENAME_ONLY, AppPrefs.watchFolderMode)
    }

    /** Starts the app and taps home's Settings tile. */
    private fun startAtSettings(): ActivityController<MainActivity> {
        val controller = Robolectric.buildActivity(MainActivity::class.java).setup()
        // Right after setup, home's Settings tile is tapped by its title text.
        compose.onNodeWithText(text(R.string.settings_title)).performClick()
        return controller
    }

    @Test
    @Config(application = BradaniaApplication::class, qualifiers = "w411dp-h891dp")
    fun rowsChangedFromTheSettingsTileAreKeptAfterAFreshStartAndReachTheReader() {
        // A user past the onboarding and the terms, on this test's settings file.
        freshPrefs()
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        val first = startAtSettings()
        open(SettingsCategory.GENERAL)
        compose.onNodeWithText(text(R.string.settings_appearance_dark)).performScrollTo().performClick()
        back()
        open(SettingsCategory.READER)
        compose.onNodeWithText(text(R.string.settings_scroll_paged)).performScrollTo().performClick()
        compose.onNodeWithText(text(R.string.settings_left_handed)).performScrollTo().performClick()
        back()
        open(SettingsCategory.DATA)
        // 600 is one of the figure DPI choices and is matched by its bare label.
        compose.onNodeWithText("600").performScrollTo().performClick()
        // Taken through pause, stop and destroy, so the second MainActivity is the only one on
        // screen.
        first.pause().stop().destroy()

        // A fresh start: the settings are read from their file again, and each row shows them.
        freshPrefs()
        val activity = startAtSettings().get()
        open(SettingsCategory.GENERAL)
        compose.onNodeWithText(text(R.string.settings_appearance_dark)).performScrollTo().assertIsSelected()
        back()
        open(SettingsCategory.READER)
        compose.onNodeWithText(text(R.string.settings_scroll_paged)).performScrollTo().assertIsSelected()
        compose.onNodeWithText(text(R.string.settings_left_handed)).performScrollTo().assertIsOn()
        back()
        open(SettingsCategory.DATA)
        compose.onNodeWithText("600").performScrollTo().assertIsSelected()
        assertEquals(Appearance.DARK, AppPrefs.appearance)
        assertEquals(ScrollMode.PAGED, AppPrefs.scrollMode)
        assertTrue(AppPrefs.leftHanded)
        assertEquals(600, AppPrefs.figureDpi)

        // The reader takes the scroll mode: the sample's first page stands alone, fitted whole, with nothing to scroll.
        back()
        // Two backs are needed: the first leaves the Data section, and the second leaves settings
        // for home.
        back()
        compose.onNodeWithText(text(EditionStrings.resolve(app, R.string.home_sample_title))).performClick()
        // Walks the whole view tree under the decor view to find a shown PdfPageView with a width,
        // which Compose node finders cannot reach.
        fun pageView(): PdfPageView? {
            fun views(view: View): List<View> =
                listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
            return views(activity.window.decorView).filterIsInstance<PdfPageView>().firstOrNull { it.isShown && it.width > 0 }
        }
        // Advances the compose clock frame by frame until the view shows page 0 at offset 0.
        AppScreens.waitFor(activity, compose.mainClock::advanceTimeByFrame) { pageView()?.showsPagePoint(0, 0f) == true }
        // In paged mode the fitted page has nowhere to go, so a 50-pixel scroll is refused and the
        // call returns false.
        assertFalse(pageView()!!.scrollByPixels(50f))
    }

    @Test
    @Config(application = BradaniaApplication::class)
    fun turningUsageDataOffInSettingsStopsAnalyticsInTheSameRun() {
        // A user past the onboarding and the terms, on this test's settings file.
        freshPrefs()
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        startAtSettings()
        // The start found the switch on, onboarding done and the terms accepted.
        assertTrue(Observability.isAnalyticsReady)
        open(SettingsCategory.GENERAL)
        val usageData = text(R.string.privacy_analytics_title)
        compose.onNodeWithText(usageData).performScrollTo().assertIsOn().performClick()
        compose.onNodeWithText(usageData).assertIsOff()
        // The change takes effect in the same run, with no restart, once the switch is turned off.
        assertFalse(Observability.isAnalyticsReady)
    }

    @Test
    fun structureCacheRowWeighsTheCacheAndClearsIt() {
        // A reading layout the structure cache kept for a paper.
        val cached = File(app.cacheDir, "reading-ast/paper.json").apply {
            parentFile!!.mkdirs()
            writeBytes(ByteArray(2048))
        }
        val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        show(controller, SettingsCategory.TROUBLESHOOTING)
        val detail = { size: String -> text(R.string.settings_structure_cache_detail, size) }
        compose.waitUntil(5_000) { compose.onAllNodesWithText(detail("2 KB")).fetchSemanticsNodes().isNotEmpty() }
        // The empty OCR store's row keeps its Clear disabled, so the enabled one is this row's.
        compose.onNode(hasText(text(R.string.settings_clear)) and isEnabled()).performClick()
        compose.waitUntil(5_000) { compose.onAllNodesWithText(detail("0 B")).fetchSemanticsNodes().isNotEmpty() }
        // The file is gone from disk, not just left out of the size.
        assertFalse(cached.exists())
    }

    @Test
    fun diagnosticsAreSentWithANoteAndTheBundleShared() {
        DiagnosticsServer().use { server ->
            System.setProperty(DiagnosticUpload.BASE_PROPERTY, server.baseUrl)
            // try/finally clears the property even when an assert fails, so later tests never send
            // to a closed server.
            try {
                val controller = Robolectric.buildActivity(ComponentActivity::class.java).setup()
                show(controller, SettingsCategory.TROUBLESHOOTING)
                val send = text(R.string.diagnostics_send_action)
                compose.onNodeWithText(send).performClick()
                compose.onNodeWithText(text(R.string.diagnostics_send_note)).performTextInput("Pages go blank")
                // Send appears both on the row and in the dialog, and the ancestor matcher picks
                // the dialog's button.
                compose.onNode(hasText(send) and hasAnyAncestor(isDialog())).performClick()
                compose.waitUntil(20_000) { server.reports.isNotEmpty() }
                // single() fails unless exactly one report arrived. Its fields carry the typed
                // note and the platform, and at least one file came with it.
                val (fields, files) = server.reports.single()
                assertEquals("Pages go blank", fields.getString("note"))
                assertEquals("android", fields.getString("platform"))
                assertFalse(files.isEmpty())
                // The receipt the server gave is what the sheet shows.
                compose.waitUntil(5_000) {
                    compose.onAllNodes(hasText(text(R.string.diagnostics_send_done_receipt))).fetchSemanticsNodes().isNotEmpty()
                }
                compose.onNodeWithText(text(R.string.settings_close)).performClick()

                // Saving to a file shares the zip instead.
                compose.onNodeWithText(send).performClick()
                compose.onNodeWithText(text(R.string.diagnostics_send_export)).performClick()
                // Idling the main looper on each poll lets the export post its share intent, which
                // the app's shadow records as the next started activity.
                compose.waitUntil(20_000) {
                    shadowOf(Looper.getMainLooper()).idle()
                    shadowOf(app).peekNextStartedActivity() != null
                }
                val chooser = shadowOf(app).nextStartedActivity
                // The started activity is a chooser that wraps the share intent in EXTRA_INTENT;
                // that inner intent must be an ACTION_SEND of a zip.
                val shared = chooser.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
                assertEquals(Intent.ACTION_SEND, shared.action)
                assertEquals("application/zip", shared.type)
            } finally {
                System.clearProperty(DiagnosticUpload.BASE_PROPERTY)
            }
        }
    }
}
