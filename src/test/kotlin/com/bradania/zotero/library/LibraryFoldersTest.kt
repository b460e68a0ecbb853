package com.bradania.zotero.library

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.provider.DocumentsContract
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.runtime.Composable
import androidx.compose.runtime.mutableStateOf
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.longClick
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.compose.ui.test.performTouchInput
import com.bradania.zotero.R
import com.bradania.zotero.ai.PaperCard
import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.ai.PaperCardPassage
import com.bradania.zotero.ai.PaperCardSentence
import com.bradania.zotero.ai.PaperCardSidecar
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.TrialClock
import com.bradania.zotero.filesync.LinkedFiles
import com.bradania.zotero.filesync.LinkedFolderSaf
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.settings.SettingsCategory
import com.bradania.zotero.settings.SettingsScreen
import com.bradania.zotero.sync.FolderDocuments
import com.bradania.zotero.zotero.TestLibrary
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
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
 * The library's jobs that start from a folder picked in settings (linked files, the watched
 * folder) and the paper card of a row, against the replacement library server. The window is
 * narrow for the reason LibraryScreenTest gives.
 */
@Config(application = Application::class, qualifiers = "w320dp-h2000dp")
@RunWith(RobolectricTestRunner::class)
class LibraryFoldersTest {
    @get:Rule val library = TestLibrary()
    @get:Rule val compose = createEmptyComposeRule()

    private val app get() = library.app
    private val server get() = library.server
    private val opened = mutableListOf<OpenPaper>()
    private var screen: ActivityController<ComponentActivity>? = null
    private val activity: ComponentActivity get() = screen!!.get()

    @Before
    fun setUp() {
        library.startScreens()
        // What BradaniaApplication sets; the storage app's folders live under the test's files.
        LinkedFiles.access = LinkedFolderSaf(app)
        FolderDocuments.root = File(app.filesDir, "device")
        Robolectric.buildContentProvider(FolderDocuments::class.java).create(FolderDocuments.AUTHORITY)
    }

    /** A new screen showing [content]; the one before is closed first. */
    private fun show(content: @Composable () -> Unit) {
        screen?.pause()?.stop()?.destroy()
        screen = Robolectric.buildActivity(ComponentActivity::class.java).setup()
        activity.setContent(content = content)
    }

    private fun showSettings(category: SettingsCategory) = show {
        SettingsScreen(mutableStateOf(category), ZoteroClient(app), null, null, onClose = {})
    }

    private fun showLibrary() = show {
        LibraryScreen(onOpenPaper = { paper, _ -> opened += paper }, onOpenSample = {}, onClose = {})
    }

    private fun waitForText(value: String) =
        compose.waitUntil(10_000) { compose.onAllNodesWithText(value).fetchSemanticsNodes().isNotEmpty() }

    /** A folder [name] with [files] at the storage app, as its tree; the bytes read through the resolver. */
    private fun folder(name: String, files: Map<String, ByteArray>): Uri {
        val tree = DocumentsContract.buildTreeDocumentUri(FolderDocuments.AUTHORITY, name)
        files.forEach { (path, bytes) ->
            val file = File(FolderDocuments.root, "$name/$path").apply { parentFile!!.mkdirs(); writeBytes(bytes) }
            shadowOf(app.contentResolver).registerInputStreamSupplier(
                DocumentsContract.buildDocumentUriUsingTree(tree, "$name/$path"),
            ) { file.inputStream() }
        }
        return tree
    }

    /** Taps [button] in settings and answers the system folder picker with [tree]. */
    private fun pickFolder(button: String, tree: Uri) {
        compose.onNodeWithText(button).performScrollTo().performClick()
        val pick = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_OPEN_DOCUMENT_TREE, pick.intent.action)
        shadowOf(activity).receiveResult(pick.intent, Activity.RESULT_OK, Intent().setData(tree))
    }

    /** A paper on the server with an attachment made of [attachment]; returns the attachment's key. */
    private fun paper(title: String, attachment: JSONObject): String {
        val key = server.create(TestLibrary.LIBRARY, JSONObject().put("itemType", "journalArticle").put("title", title))
        return server.create(
            TestLibrary.LIBRARY,
            attachment.put("itemType", "attachment").put("parentItem", key).put("contentType", "application/pdf"),
        )
    }

    /** The folder picked in the sync settings is where a linked attachment opens from. */
    @Test
    fun opensAPaperFromTheLinkedFolderPickedInSettings() {
        val tree = folder("Linked", mapOf("Papers/a.pdf" to PDF))
        paper("Linked Paper", JSONObject().put("linkMode", "linked_file").put("path", "attachments:Papers/a.pdf"))
        showSettings(SettingsCategory.SYNC)
        pickFolder("…", tree)
        waitForText("Linked")

        showLibrary()
        waitForText("Linked Paper")
        compose.onNodeWithText("Linked Paper").performClick()
        compose.waitUntil(10_000) { opened.isNotEmpty() }
        assertArrayEquals(PDF, opened.single().file.readBytes())
    }

    /** A new PDF in the watched folder picked in the data settings lands in the library. */
    @Test
    fun importsTheWatchedFolderPickedInSettings() {
        TrialClock.startTrial()
        BillingStore.refreshClock()
        val tree = folder("Inbox", mapOf("Fresh Paper.pdf" to PDF))
        showSettings(SettingsCategory.DATA)
        pickFolder(app.getString(R.string.settings_watched_folder_choose), tree)

        // The library's load sweeps the folder and uploads what is new.
        showLibrary()
        waitForText(app.getString(R.string.library_watched_imported, 1))
        waitForText("Fresh Paper")
        val attachment = server.items(TestLibrary.LIBRARY) { it.optString("itemType") == "attachment" }.single()
        assertArrayEquals(PDF, server.file(TestLibrary.LIBRARY, attachment.getString("key")))
    }

    /** The same PDF twice in the watched folder, under two names, lands in the library once. */
    @Test
    fun importsAPaperTheWatchedFolderHoldsTwiceOnce() {
        TrialClock.startTrial()
        BillingStore.refreshClock()
        val tree = folder("Inbox", mapOf("Fresh Paper.pdf" to PDF, "Fresh Paper (copy).pdf" to PDF))
        showSettings(SettingsCategory.DATA)
        pickFolder(app.getString(R.string.settings_watched_folder_choose), tree)

        showLibrary()
        waitForText(app.getString(R.string.library_watched_imported, 1))
        assertEquals(1, server.items(TestLibrary.LIBRARY) { it.optString("itemType") == "attachment" }.size)
    }

    /** A row's menu opens the card kept beside its PDF. */
    @Test
    fun opensThePaperCardOfARow() {
        val file = paper("Carded Paper", JSONObject().put("linkMode", "imported_file").put("filename", "carded.pdf"))
        // The paper is on the device with a card beside it, as a made or synced card leaves it.
        val pdf = ZoteroClient(app).cachedFilePath(file).apply { parentFile!!.mkdirs(); writeBytes(PDF) }
        val card = PaperCard(
            mapOf(PaperCardField.FINDINGS to listOf(PaperCardSentence("Attention alone suffices.", listOf(1)))),
            listOf(PaperCardPassage(1, 0, "We propose the Transformer.", null)),
            dropped = 0,
            modelID = "test",
        )
        runBlocking { PaperCardSidecar.keepInFile(pdf, PaperCardSidecar.cardJson(card, 0, null)) }
        showLibrary()
        waitForText("Carded Paper")

        compose.onNodeWithText("Carded Paper").performTouchInput { longClick() }
        waitForText(app.getString(R.string.paper_card_menu_item))
        compose.onNodeWithText(app.getString(R.string.paper_card_menu_item)).performClick()
        waitForText("Attention alone suffices.")
    }

    private companion object {
        val PDF = "%PDF-1.4 a paper".toByteArray()
    }
}
