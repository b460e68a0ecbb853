/*
 * Each test seeds papers on the local server through paper and attachment, opens LibraryScreen in
 * a Robolectric activity with showLibrary, then taps and long-presses through the compose rule and
 * checks the shown text, the opened list or the server's items and files. setUp must run before
 * any screen is built: it points every ZoteroClient at the server through a system property, fixes
 * the edition, and starts prefs, WorkManager, billing, the trial clock and the account for user
 * 4242. tearDown undoes the property, the edition override and any open paywall. Waits go through
 * waitUntil, which moves the compose clock a frame at a time before each look, so checks see state
 * the screen's coroutines set on the main thread.
 */
package com.bradania.zotero.library

import android.app.Activity
import android.app.Application
import android.content.ClipboardManager
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.hasSetTextAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextClearance
import androidx.compose.ui.test.performTextInput
import androidx.compose.ui.test.performTouchInput
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradania.zotero.AppScreens
import com.bradania.zotero.BradaniaApplication
import com.bradania.zotero.MainActivity
import com.bradania.zotero.R
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.Paywall
import com.bradania.zotero.billing.PaywallContext
import com.bradania.zotero.billing.TrialClock
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.edition.EditionStrings
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.stubs.ZoteroApiServer
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroConfig
import com.bradania.zotero.zotero.ZoteroCredentials
import java.io.ByteArrayInputStream
import java.io.ByteArrayOutputStream
import java.util.zip.ZipEntry
import java.util.zip.ZipOutputStream
import kotlinx.coroutines.runBlocking
import kotlinx.coroutines.test.StandardTestDispatcher
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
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

/**
 * The library screen's jobs against the replacement library server on this machine, on a narrow
 * window (the list, with the sidebar in its place on demand) tall enough to show every sidebar row.
 * 320dp wide: wider, Robolectric never idles with a text field in a dialog (robolectric#8460).
 */
@Config(application = Application::class, qualifiers = "w320dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class LibraryScreenTest {
    /**
     * Effects resume on the main thread, as the app's do: with the rule's default dispatcher the
     * library's coroutines went on in the worker that ended their last IO step, and set the
     * screen's state and scheduled its frames from there, beside the main thread's frames.
     */
    @get:Rule val compose = createEmptyComposeRule(StandardTestDispatcher())

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * A fresh server per test instance; closed in tearDown.
     */
    private val server = ZoteroApiServer()
    /**
     * The path of user 4242's library on the server; it matches the userId given to addKey and the
     * account stored in setUp.
     */
    private val lib = "/users/4242"
    /**
     * Every OpenPaper the screen hands to onOpenPaper, in order; its size tells an opened paper
     * from a walled tap.
     */
    private val opened = mutableListOf<OpenPaper>()
    /**
     * Typed with out so the MainActivity controller in readStatusListsOnlyReadPapers can be kept
     * here and activity still works.
     */
    private var screen: ActivityController<out ComponentActivity>? = null
    /**
     * Throws until a screen is built, so waitUntil and the picker shadows need showLibrary or the
     * MainActivity setup first.
     */
    private val activity: ComponentActivity get() = screen!!.get()

    /**
     * Expected texts come from the app's resources with their format arguments, never fixed
     * English.
     */
    private fun text(id: Int, vararg args: Any): String = app.getString(id, *args)

    @Before
    fun setUp() {
        // Set before any client is built, so every client in the test talks to this server;
        // cleared in tearDown so it can't reach other test classes.
        System.setProperty(ZoteroConfig.API_BASE_PROPERTY, server.baseUrl)
        // The key's userId 4242 ties it to lib and to the credentials upserted below.
        server.addKey("Key1234567890", userId = "4242", username = "ada")
        // Add PDF and the sync entries belong to the edition with a library account.
        BradaniaEdition.overrideForTests = BradaniaEdition.ZOTERO
        AppPrefs.init(app)
        // A SynchronousExecutor runs each enqueued work request inline, in the call that enqueues
        // it.
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
        BillingStore.start(app)
        TrialClock.init(app)
        // No trial is started here, so paid jobs meet the paywall until a test calls
        // TrialClock.startTrial and then refreshClock again.
        BillingStore.refreshClock()
        AccountStore.init(app)
        // The stored account carries the same key and user as the server, so the screen lists this
        // server's library.
        AccountStore.upsert(ZoteroCredentials("Key1234567890", "4242", "ada"))
        ReadingStateStore.bind(app, "4242")
    }

    @After
    fun tearDown() {
        // A paywall left open by one test would leave Paywall.context set for the next.
        Paywall.dismiss()
        BradaniaEdition.overrideForTests = null
        server.close()
        System.clearProperty(ZoteroConfig.API_BASE_PROPERTY)
    }

    /** A paper on the server, with its PDF when [pdf] is given; returns the paper's key. */
    private fun paper(title: String, author: String, year: Int, tags: List<String> = emptyList(), collections: List<String> = emptyList(), pdf: ByteArray? = null, extra: JSONObject.() -> Unit = {}): String {
        // The item is a journalArticle whose date is just the year and whose one author has first
        // name "A."; extra runs last, so it can add or replace fields, as deleted=1 does for a
        // paper in the trash.
        val key = server.create(
            lib,
            JSONObject().put("itemType", "journalArticle").put("title", title).put("date", "$year")
                .put("creators", JSONArray().put(JSONObject().put("creatorType", "author").put("firstName", "A.").put("lastName", author)))
                .put("tags", JSONArray(tags.map { JSONObject().put("tag", it) }))
                .put("collections", JSONArray(collections))
                .apply(extra),
        )
        // Only with pdf does the paper get a child attachment holding bytes; without it there is
        // nothing to open or download.
        if (pdf != null) server.storeFile(lib, attachment(key, title), pdf)
        return key
    }

    /**
     * An imported PDF attachment under parent, its filename made from title; returns the
     * attachment's key.
     */
    private fun attachment(parent: String, title: String): String = server.create(
        lib,
        JSONObject().put("itemType", "attachment").put("parentItem", parent).put("linkMode", "imported_file")
            .put("contentType", "application/pdf").put("filename", "$title.pdf"),
    )

    /**
     * single() fails unless exactly one item has this parent, which holds for papers made by paper
     * with a pdf.
     */
    private fun attachmentOf(parent: String): String =
        server.items(lib) { it.optString("parentItem") == parent }.single().getString("key")

    /** The library on a fresh screen; a screen shown before is closed first. */
    private fun showLibrary() {
        // The previous activity is closed first so only one LibraryScreen lives; a second call
        // makes the library load again.
        screen?.pause()?.stop()?.destroy()
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.setContent {
            // The second argument of onOpenPaper is ignored.
            LibraryScreen(onOpenPaper = { paper, _ -> opened += paper }, onOpenSample = {}, onClose = {})
        }
    }

    private fun waitForText(value: String) = waitUntil { shown(value) }

    /**
     * Waits for [condition] on AppScreens' 30-second clock, driving the frames as the other screen
     * tests do: the rule's clock and the main looper a frame on, the screen laid out, then a look.
     */
    private fun waitUntil(condition: () -> Boolean) =
        AppScreens.waitFor(activity, frame = { compose.mainClock.advanceTimeByFrame() }, condition = condition)

    /**
     * Looks once without waiting; true when any node carries exactly this text.
     */
    private fun shown(value: String) = compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty()

    /**
     * The long press opens a row's action menu, whose entries the tests then tap by text.
     */
    private fun longPress(title: String) = compose.onNodeWithText(title).performTouchInput { longClick() }

    /**
     * On the narrow window the list fills the screen, and the sidebar comes in place of it through
     * this button.
     */
    private fun openSidebar() = compose.onNodeWithContentDescription(text(R.string.library_back_to_sidebar)).performClick()

    /** The sidebar's All view; the reading-status All comes first. */
    private fun allView() = compose.onAllNodesWithText(text(R.string.library_filter_all))[1].performClick()

    /**
     * The item text must match the menu exactly, count included, as with the download entry
     * formatted with 2.
     */
    private fun overflow(item: String) {
        compose.onNodeWithContentDescription(text(R.string.library_more)).performClick()
        compose.onNodeWithText(item).performClick()
    }

    @Test
    fun browsesAndRefreshesTheLibraryFromTheServer() {
        // The folder is made first so its id can go into the first paper's collections.
        val folder = runBlocking { ZoteroClient(app, "4242").createFolder("Reading group", null, null) }
        paper("Attention Is All You Need", "Vaswani", 2017, tags = listOf("nlp"), collections = listOf(folder.id))
        paper("Deep Residual Learning", "He", 2018, tags = listOf("vision"))
        // Dropout is in the trash, so the listing must leave it out.
        paper("Dropout", "Srivastava", 2014) { put("deleted", 1) }
        showLibrary()
        waitForText(text(R.string.library_sync_done_full, 2, 1))
        assertTrue(shown("Attention Is All You Need"))
        assertTrue(shown("Deep Residual Learning"))
        assertFalse(shown("Dropout"))

        // Search, then the sort by date added, newest first, after the default sort by title.
        val top = { title: String -> compose.onNodeWithText(title).fetchSemanticsNode().positionInRoot.y }
        // The default sort is by title, so "Attention…" sits above "Deep…".
        assertTrue(top("Attention Is All You Need") < top("Deep Residual Learning"))
        // The search field is the only node with a set-text action on the list.
        compose.onNode(hasSetTextAction()).performTextInput("resid")
        waitUntil { !shown("Attention Is All You Need") }
        assertTrue(shown("Deep Residual Learning"))
        compose.onNode(hasSetTextAction()).performTextClearance()
        compose.onNodeWithContentDescription(text(R.string.library_sort)).performClick()
        compose.onNodeWithText(text(R.string.library_sort_added)).performClick()
        // The re-sorted list is laid out before positions are read.
        compose.waitForIdle()
        // Date added, newest first: Deep Residual Learning was created on the server after
        // Attention, so it moves to the top.
        assertTrue(top("Deep Residual Learning") < top("Attention Is All You Need"))

        // A collection, a tag, then the trash, each from the sidebar.
        openSidebar()
        // Only the first paper is in Reading group.
        compose.onNodeWithText("Reading group").performClick()
        waitUntil { !shown("Deep Residual Learning") }
        assertTrue(shown("Attention Is All You Need"))
        openSidebar()
        // The All view clears the collection before the tag is picked.
        allView()
        openSidebar()
        // A tag filters while the sidebar stays open; Back returns to the list.
        compose.onNodeWithText("vision").performClick()
        // Back is sent through the dispatcher on the idle main thread, as a system back would
        // arrive.
        compose.runOnIdle { activity.onBackPressedDispatcher.onBackPressed() }
        waitUntil { !shown("Attention Is All You Need") }
        assertTrue(shown("Deep Residual Learning"))
        openSidebar()
        // The tag is cleared first so the trash view isn't filtered by it.
        compose.onNodeWithText(text(R.string.library_tags_clear)).performClick()
        compose.onNodeWithText(text(R.string.library_view_trash)).performClick()
        waitForText("Dropout")

        // A refresh of a listed library needs the full version; with the trial it fetches.
        openSidebar()
        allView()
        // Created after the first listing, this paper can only appear through a refresh.
        paper("Batch Normalization", "Ioffe", 2015)
        overflow(text(R.string.library_sync_refresh))
        waitForText(text(R.string.purchase_status_sync_locked))
        assertEquals(PaywallContext.TRIAL_OFFER, Paywall.context)
        // The refused refresh fetched nothing, so the new paper stays hidden.
        assertFalse(shown("Batch Normalization"))
        Paywall.dismiss()
        TrialClock.startTrial()
        // refreshClock lets billing see the trial just started before the second refresh.
        BillingStore.refreshClock()
        overflow(text(R.string.library_sync_refresh))
        waitForText("Batch Normalization")
    }

    /** From MainActivity: a paper marked read, the sidebar's Read with its count lists it alone. */
    @Test
    @Config(application = BradaniaApplication::class)
    fun readStatusListsOnlyReadPapers() {
        paper("Attention Is All You Need", "Vaswani", 2017)
        paper("Deep Residual Learning", "He", 2016)
        AppPrefs.markOnboardingDone()
        // Onboarding and terms are marked done before MainActivity is built, as the tap below
        // expects the library entry on screen.
        AppPrefs.acceptTerms()
        screen = Robolectric.buildActivity(MainActivity::class.java).setup()
        // EditionStrings.resolve gives the edition's string id, which text then loads.
        compose.onNodeWithText(text(EditionStrings.resolve(app, R.string.home_library_title))).performClick()
        waitForText("Deep Residual Learning")

        longPress("Deep Residual Learning")
        compose.onNodeWithText(text(R.string.library_mark_read)).performClick()
        openSidebar()
        // The Read row is chosen by its label and its count 1, the one paper just marked.
        compose.onNode(hasText(text(R.string.library_status_read)) and hasText("1")).performClick()
        waitUntil { !shown("Attention Is All You Need") }
        assertTrue(shown("Deep Residual Learning"))
    }

    @Test
    fun organizesPapersOnTheServer() {
        val attention = paper("Attention Is All You Need", "Vaswani", 2017)
        val resnet = paper("Deep Residual Learning", "He", 2016)
        showLibrary()
        waitForText("Attention Is All You Need")

        longPress("Attention Is All You Need")
        compose.onNodeWithText(text(R.string.library_action_trash)).performClick()
        // The trash is checked on the server item, not only on screen.
        waitUntil { server.item(lib, attention)!!.optInt("deleted") == 1 }
        waitUntil { !shown("Attention Is All You Need") }

        openSidebar()
        compose.onNodeWithText(text(R.string.library_view_trash)).performClick()
        waitForText("Attention Is All You Need")
        compose.onNodeWithText(text(R.string.library_action_restore)).performClick()
        // Restoring sets deleted back to 0 on the server.
        waitUntil { server.item(lib, attention)!!.optInt("deleted") == 0 }

        openSidebar()
        compose.onNodeWithText(text(R.string.library_collection_create)).performClick()
        compose.onNode(hasSetTextAction()).performTextInput("Thesis")
        compose.onNodeWithText(text(R.string.library_collection_create_confirm)).performClick()
        waitForText("Thesis")
        // The screen made the collection, so its id is read back from the server by name.
        val thesis = runBlocking { ZoteroClient(app, "4242").folders(null) }.single { it.name == "Thesis" }

        // The All view brings the full list back before the long press.
        allView()
        longPress("Deep Residual Learning")
        compose.onNodeWithText(text(R.string.library_action_collection)).performClick()
        compose.onNodeWithText("Thesis").performClick()
        // Membership shows as the collection id in the server item's collections array.
        waitUntil { server.item(lib, resnet)!!.getJSONArray("collections").toString().contains(thesis.id) }
    }

    /**
     * No trial is started, so only the free allowance applies.
     */
    @Test
    fun opensTheFirstPaperFreeAndWallsTheSecond() {
        val first = "%PDF-1.4 first".toByteArray()
        val attention = paper("Attention Is All You Need", "Vaswani", 2017, pdf = first)
        paper("Deep Residual Learning", "He", 2016, pdf = "%PDF-1.4 second".toByteArray())
        showLibrary()
        waitForText("Attention Is All You Need")

        compose.onNodeWithText("Attention Is All You Need").performClick()
        waitUntil { opened.isNotEmpty() }
        // documentId is the paper's key, not its attachment's.
        assertEquals(attention, opened.single().documentId)
        assertArrayEquals(first, opened.single().file.readBytes())

        // The allowance is one paper; the second meets the trial offer and opens nothing.
        compose.onNodeWithText("Deep Residual Learning").performClick()
        waitUntil { Paywall.context != null }
        assertEquals(PaywallContext.TRIAL_OFFER, Paywall.context)
        // The walled tap added nothing to opened.
        assertEquals(1, opened.size)
    }

    @Test
    fun downloadsMissingPdfsAndRemovesALocalCopy() {
        // The trial keeps downloads and removal from meeting the paywall.
        TrialClock.startTrial()
        BillingStore.refreshClock()
        val attention = paper("Attention Is All You Need", "Vaswani", 2017, pdf = "%PDF-1.4 a".toByteArray())
        val resnet = paper("Deep Residual Learning", "He", 2016, pdf = "%PDF-1.4 b".toByteArray())
        val client = ZoteroClient(app, "4242")
        showLibrary()
        waitForText("Attention Is All You Need")

        // The entry's count 2 is the two papers without a local copy.
        overflow(text(R.string.library_sync_download_missing, 2))
        // The copies are checked at the client's cache path for each attachment key.
        waitUntil { client.cachedFilePath(attachmentOf(attention)).exists() && client.cachedFilePath(attachmentOf(resnet)).exists() }
        // Opened again, the library knows both papers are on the device.
        showLibrary()
        waitUntil { compose.onAllNodesWithText(text(R.string.library_badge_offline)).fetchSemanticsNodes().size == 2 }
        // The listing's own status line ends first, so it can't replace the removal's.
        waitForText(text(R.string.library_sync_done_full, 2, 0))

        longPress("Attention Is All You Need")
        compose.onNodeWithText(text(R.string.library_action_remove_local)).performClick()
        waitForText(text(R.string.library_local_pdf_removed, 1))
        assertFalse(client.cachedFilePath(attachmentOf(attention)).exists())
        // Only the chosen paper's copy is removed; the other stays.
        assertTrue(client.cachedFilePath(attachmentOf(resnet)).exists())
    }

    @Test
    fun addsALocalPdfAndOffersTheDuplicate() {
        // The trial keeps the upload from meeting the paywall.
        TrialClock.startTrial()
        BillingStore.refreshClock()
        val existing = paper("Attention Is All You Need", "Vaswani", 2017, pdf = "%PDF-1.4 server".toByteArray())
        showLibrary()
        waitForText("Attention Is All You Need")

        overflow(text(R.string.library_add_pdf))
        // The picked file's name repeats an existing paper's title.
        val picked = Uri.parse("content://picked/Attention%20Is%20All%20You%20Need.pdf")
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream("%PDF-1.4 local copy".toByteArray()))
        // The add entry started the picker; the test answers it with picked.
        val pick = shadowOf(activity).nextStartedActivityForResult
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))

        // The upload lands on the server, then the question names the paper it repeats.
        waitForText(text(R.string.library_add_duplicate))
        // The upload made a second paper with the same title before the question showed.
        assertEquals(2, server.items(lib) { it.optString("title") == "Attention Is All You Need" }.size)
        compose.onNodeWithText(text(R.string.library_add_open_existing)).performClick()
        waitUntil { opened.isNotEmpty() }
        // Opening the existing paper opens the server's original, not the new upload.
        assertEquals(existing, opened.single().documentId)
        // Declining the new copy deletes it again.
        waitUntil { server.items(lib) { it.optString("title") == "Attention Is All You Need" }.size == 1 }
    }

    @Test
    fun previewsAnArchivePickedFromTheOverflow() {
        // A listed paper means the list and its menu are on screen.
        paper("Attention Is All You Need", "Vaswani", 2017)
        showLibrary()
        waitForText("Attention Is All You Need")

        overflow(text(R.string.library_archive_import))
        // The menu is gone by the time the picker answers.
        waitUntil { !shown(text(R.string.library_archive_export)) }
        // The zip holds one document, ATT1, under the archive's documents folder; the preview
        // below counts it as unmatched.
        val zip = ByteArrayOutputStream().also { bytes ->
            ZipOutputStream(bytes).use {
                it.putNextEntry(ZipEntry("BradaniaLibraryArchive/documents/ATT1.json"))
                it.write("""{"schemaVersion":1,"fileId":"ATT1","title":"Graph Networks"}""".toByteArray())
            }
        }.toByteArray()
        val picked = Uri.parse("content://picked/archive.zip")
        shadowOf(activity.contentResolver).registerInputStream(picked, ByteArrayInputStream(zip))
        val pick = shadowOf(activity).nextStartedActivityForResult
        // The picker's answer carries the zip's URI, whose bytes come from the stream registered
        // above.
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(picked))

        // The picked zip still reaches the import preview.
        waitForText(text(R.string.archive_import_unmatched, 1))
    }

    @Test
    fun showsSyncDetailsAgainstTheServerCount() {
        // Two papers on the server and two listed, so the details report that the counts match.
        paper("Attention Is All You Need", "Vaswani", 2017)
        paper("Deep Residual Learning", "He", 2016)
        showLibrary()
        waitForText("Deep Residual Learning")

        overflow(text(R.string.library_sync_details))
        waitForText(text(R.string.library_sync_details_papers_match))
    }

    @Test
    fun copiesACitationFromARow() {
        paper("Attention Is All You Need", "Vaswani", 2017)
        showLibrary()
        // The listing's own status line ends first, so it can't replace the copy's.
        waitForText(text(R.string.library_sync_done_full, 1, 0))

        longPress("Attention Is All You Need")
        compose.onNodeWithText(text(R.string.cite_copy_bibtex)).performClick()
        waitForText(text(R.string.cite_done_bibtex_basic))
        // The copied citation is read back from the system clipboard's first clip item.
        val copied = app.getSystemService(ClipboardManager::class.java)!!.primaryClip!!.getItemAt(0).text.toString()
        // A BibTeX entry begins with "@".
        assertTrue(copied.startsWith("@"))
        assertTrue(copied.contains("Attention Is All You Need"))
        assertTrue(copied.contains("Vaswani"))
    }
}
