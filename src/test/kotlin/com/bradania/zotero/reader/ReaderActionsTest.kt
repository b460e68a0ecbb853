package com.bradania.zotero.reader

import android.content.Intent
import android.os.Looper
import android.os.ParcelFileDescriptor
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.performSemanticsAction
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.ai.PaperCard
import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.ai.PaperCardSentence
import com.bradania.zotero.ai.PaperCardSidecar
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.sync.syncContext
import com.bradania.zotero.zotero.TestLibrary
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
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

/**
 * The reader's menus, dialogs and lookups through [ReaderScreen], on a workspace built as
 * MainActivity builds one: help, send to the library, the paper card and structures. The user
 * has started the trial, as the paywall offers, so the paid ones run.
 */
@RunWith(RobolectricTestRunner::class)
// 320dp wide: wider, Robolectric never idles once a menu or dialog window opens (robolectric#8460).
@Config(qualifiers = "w320dp-h1000dp")
class ReaderActionsTest {
    @get:Rule val library = TestLibrary()
    @get:Rule val folder = TemporaryFolder()
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var activity: ComponentActivity

    /** One page with [line] on it. */
    private fun pdf(line: String): File = TestPapers.lines(File(folder.root, "paper.pdf"), 14f, line)

    /** Opens [paper] in the reader as MainActivity's `newController` does and waits for its pages. */
    private fun open(paper: OpenPaper): ReaderController {
        activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val app = activity.applicationContext
        BillingStore.start(app)
        runBlocking { BillingStore.startTrial() }
        val syncContext = SyncCatalog(app).entry(paper.fileId)?.syncContext(ZoteroClient(app))
        val descriptor = ParcelFileDescriptor.open(paper.file, ParcelFileDescriptor.MODE_READ_ONLY)
        val controller = ReaderController(descriptor, paper.file, syncContext, -1, paper, app, false)
        val workspace = ReaderWorkspace(controller, openSecondary = { _, _, _ -> null }, initialCompactWidth = false)
        activity.setContent { ReaderScreen(workspace, ReaderHost(onSwitchPaper = {}, onBackToLibrary = {})) }
        waitFor { controller.pageCount > 0 && pageView().width > 0 }
        return controller
    }

    private fun sample() = open(SamplePaper.paper(RuntimeEnvironment.getApplication()))

    /** Polls [condition] on the rule's clock, running what is due on the main looper between looks. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    /** Waits for a node, in any window (menus and dialogs too), that [matcher] finds. */
    private fun waitForNode(matcher: SemanticsMatcher) = waitFor { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun waitForText(value: String) = waitForNode(hasText(value, substring = true))

    private fun button(label: String) = (hasText(label) or hasContentDescription(label)) and hasClickAction()

    /** Taps the button or row that reads [label], the last one shown (menus come last). */
    private fun tap(label: String) {
        waitForNode(button(label))
        compose.onAllNodes(button(label)).onLast().performSemanticsAction(SemanticsActions.OnClick)
    }

    /** Taps [label] in the top bar, or in its overflow menu where the narrow bar folds it. */
    private fun tapInBar(label: String) {
        if (compose.onAllNodes(button(label)).fetchSemanticsNodes().isEmpty()) {
            openOverflow()
            waitForNode(button(label) and hasAnyAncestor(isPopup()))
        }
        tap(label)
    }

    /** Opens the top bar's overflow menu: the unlabelled button after Find. */
    private fun openOverflow() {
        val unlabelled = SemanticsMatcher("unlabelled") {
            it.config.getOrNull(SemanticsProperties.Text).isNullOrEmpty() &&
                it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty()
        }
        val buttons = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val find = buttons.indexOfFirst { hasContentDescription(activity.getString(R.string.reader_find)).matches(it) }
        val more = buttons.drop(find + 1).first { unlabelled.matches(it) }
        compose.onNode(SemanticsMatcher("overflow") { it.id == more.id }).performSemanticsAction(SemanticsActions.OnClick)
    }

    private fun pageView(): PdfPageView {
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        return views(activity.window.decorView).filterIsInstance<PdfPageView>().first()
    }

    @Test
    fun overflowMenuOpensTheHelp() {
        sample()
        tapInBar(activity.getString(R.string.reader_help))
        waitForText(activity.getString(R.string.help_ink_title))
    }

    /** A paper in the library, downloaded as the library's list does it. */
    private fun libraryPaper(): OpenPaper {
        val item = library.addPaper("A paper", pdf("Attention here").readBytes(), itemType = "book").first
        val app = RuntimeEnvironment.getApplication()
        val client = ZoteroClient(app)
        val fetched = runBlocking { PdfDownloads.fetch(client, app, client.documents(null).documents.single(), null) }
        return OpenPaper(fetched.file, item, fetched.filehash, "A paper")
    }

    @Test
    fun sendNotesPutsANoteOnTheLibraryPaper() {
        val paper = libraryPaper()
        assertTrue(open(paper).canSync)
        tapInBar(activity.getString(R.string.reader_send_notes))
        waitFor { library.server.items(TestLibrary.LIBRARY) { it.optString("itemType") == "note" }.any { it.optString("parentItem") == paper.documentId } }
    }

    @Test
    fun thePaperCardOpensFromTheMenu() {
        val paper = libraryPaper()
        // A card made while the paper was closed, kept beside its PDF as a batch run keeps it.
        val card = PaperCard(mapOf(PaperCardField.FINDINGS to listOf(PaperCardSentence("Attention is enough.", emptyList()))), emptyList(), 0, "test")
        runBlocking { PaperCardSidecar.keepInFile(paper.file, PaperCardSidecar.cardJson(card, 0, null)) }
        open(paper)
        tapInBar(activity.getString(R.string.reader_paper_card))
        waitForText("Attention is enough.")
    }

    @Test
    fun aStructureNamedInThePaperOpensItsViewer() {
        open(OpenPaper(pdf("The map is deposited as EMD-12345 at the archive."), null, null, "Maps"))
        tap(activity.getString(R.string.reader_sidebar_toggle))
        tap(activity.getString(R.string.sidebar_figures))
        waitForText(activity.getString(R.string.reader_structures_header))
        compose.onAllNodes(hasText("12345", substring = true) and hasClickAction()).onLast().performSemanticsAction(SemanticsActions.OnClick)
        waitFor { shadowOf(activity.application).peekNextStartedActivity() != null }
        val viewer = shadowOf(activity.application).nextStartedActivity
        assertEquals(Intent.ACTION_VIEW, viewer.action)
        assertTrue(viewer.dataString, viewer.dataString!!.contains("emdb") && viewer.dataString!!.contains("12345"))
    }
}
