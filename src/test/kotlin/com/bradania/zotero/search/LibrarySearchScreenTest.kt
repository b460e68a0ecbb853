/*
 * Tests the cross-paper text search in two ways. One way runs LibraryTextIndex and
 * LibrarySearchScreen directly in a bare ComponentActivity. The other runs end to end from
 * MainActivity, with the TestLibrary rule serving a paper that is downloaded to the device first.
 * Papers are PDFs with one line of text per page, written into the files folder of account id
 * 'reader1', which is the folder the index is given. The MainActivity tests call libraryPaper
 * before building the activity, so the edition, onboarding and terms are settled before it starts.
 */
package com.bradania.zotero.search

import android.app.Application
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithContentDescription
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTextInput
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.BradaniaApplication
import com.bradania.zotero.MainActivity
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.edition.EditionStrings
import com.bradania.zotero.reader.OpenDocumentsSession
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import com.bradania.zotero.zotero.TestLibrary
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/** Full-text search over the papers on the device, through the library's search screen. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class LibrarySearchScreenTest {
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val library = TestLibrary()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * This is a getter, not a stored value: each read resolves the folder again and creates it if
     * it is missing, so papers can be written before anything else makes it.
     */
    private val files: File get() = AccountStore.filesDir(app, "reader1").apply { mkdirs() }

    /** A PDF under the account's files with one line of text per page. */
    private fun paper(name: String, vararg pages: String): File = TestPapers.lines(File(files, "$name.pdf"), 11f, *pages)

    /** Past the onboarding on the library edition, "Counting Heads" of [pages] on the library server and fetched to the device; its attachment key. */
    private fun libraryPaper(vararg pages: String): String {
        // The edition and both prefs flags are set first, so that MainActivity, built afterwards,
        // opens past onboarding on the library edition.
        BradaniaEdition.overrideForTests = BradaniaEdition.ZOTERO
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        // The source PDF is written to the cache folder, not the account's files, so it reaches
        // the device only through the download below.
        val pdf = TestPapers.lines(File(app.cacheDir, "source.pdf"), 11f, *pages)
        val attachment = library.addPaper("Counting Heads", pdf.readBytes()).second
        val client = ZoteroClient(app)
        // runBlocking waits for the download to finish. single() throws unless the client's
        // listing has exactly one document.
        runBlocking { PdfDownloads.fetch(client, app, client.documents(null).documents.single(), null) }
        return attachment
    }

    @Test
    fun aWordFoundInAPaperOpensItsPage() {
        // Two papers, and only 'coins' has the word; 'binomial' is on its second page.
        paper("coins", "Counting heads in class", "The binomial test gives p = 0.45")
        paper("margins", "Notes in the margin travel with the paper")
        val opened = mutableListOf<Pair<String, Int>>()
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            // onOpenHit records each path and page it receives, so the click below can be checked
            // without a reader.
            LibrarySearchScreen(LibraryTextIndex(app, "reader1"), onBack = {}, onOpenHit = { path, page -> opened += path to page })
        }
        compose.onNodeWithText(app.getString(R.string.xsearch_hint)).performTextInput("binomial")
        compose.waitUntil(10_000) { compose.onAllNodesWithText("coins").fetchSemanticsNodes().isNotEmpty() }
        // The hit's label reads page 2, while the callback below receives 1. The label counts
        // pages from one and the callback counts from zero.
        compose.onNodeWithText(app.getString(R.string.sidebar_page_n, 2)).assertExists()
        compose.onNodeWithText("margins").assertDoesNotExist()

        compose.onNodeWithText("coins").performClick()
        assertEquals(listOf(File(files, "coins.pdf").absolutePath to 1), opened)
    }

    @Test
    fun changedAndRemovedPapersLeaveNoStaleHits() = runBlocking {
        val index = LibraryTextIndex(app, "reader1")
        val coins = paper("coins", "Counting heads in class")
        val margins = paper("margins", "Notes in the margin")
        index.refresh()
        assertEquals(2, index.indexedPaperCount())

        paper("coins", "Spinning tops instead")
        // Moved two seconds ahead so the rewritten file's timestamp differs from the one the first
        // refresh saw, even where both writes would land on the same value.
        coins.setLastModified(coins.lastModified() + 2_000)
        margins.delete()
        index.refresh()
        // After the refresh, 'heads' finds nothing, 'spinning' finds only the rewritten coins, and
        // 'margin' finds nothing, so the paper count falls from 2 to 1.
        assertEquals(listOf<LibraryTextIndex.Hit>(), index.search("heads"))
        assertEquals(listOf(coins.absolutePath), index.search("spinning").map { it.path })
        assertEquals(listOf<LibraryTextIndex.Hit>(), index.search("margin"))
        assertEquals(1, index.indexedPaperCount())
    }

    /**
     * From MainActivity: the library's search across papers titles a hit with its paper's title, as
     * the library's row does, and Back returns to the library.
     */
    @Test
    @Config(application = BradaniaApplication::class, qualifiers = "w320dp-h2000dp")
    fun hitsAreTitledAsTheLibraryRowsAndBackReturnsToTheLibrary() {
        val attachment = libraryPaper("The binomial test gives p = 0.45")
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The home tile's label is resolved through EditionStrings, so the lookup matches the text
        // the current edition shows.
        compose.onNodeWithText(app.getString(EditionStrings.resolve(app, R.string.home_library_title))).performClick()
        // The waits here allow 30 seconds because the library list must come back from the
        // TestLibrary server before the title shows.
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Counting Heads").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(app.getString(R.string.xsearch_title)).performClick()

        compose.onNodeWithText(app.getString(R.string.xsearch_hint)).performTextInput("binomial")
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Counting Heads").fetchSemanticsNodes().isNotEmpty() }
        // The attachment key must not appear as a title; the hit carries the parent paper's title
        // instead.
        compose.onNodeWithText(attachment).assertDoesNotExist()
        // Back goes through the activity's dispatcher. The hint disappearing shows that search
        // closed, and the title showing again shows that the library list is back.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.onNodeWithText(app.getString(R.string.xsearch_hint)).assertDoesNotExist()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Counting Heads").fetchSemanticsNodes().isNotEmpty() }
    }

    /** From MainActivity: a hit on a library paper's second page opens the paper as the library does, on that page. */
    @Test
    @Config(application = BradaniaApplication::class, qualifiers = "w900dp-h1200dp")
    fun aHitOpensTheLibraryPaperAtItsPage() {
        // Two pages, so that the hit on page 2 differs from the first page the reader would show
        // anyway.
        libraryPaper("Counting heads in class", "The binomial test gives p = 0.45")
        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText(app.getString(EditionStrings.resolve(app, R.string.home_library_title))).performClick()
        compose.waitUntil(30_000) { compose.onAllNodesWithText("Counting Heads").fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithContentDescription(app.getString(R.string.xsearch_title)).performClick()
        compose.onNodeWithText(app.getString(R.string.xsearch_hint)).performTextInput("binomial")
        val hit = app.getString(R.string.sidebar_page_n, 2)
        compose.waitUntil(30_000) { compose.onAllNodesWithText(hit).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(hit).performClick()
        // The reader's seek bar reads the hit's page.
        val page2 = SemanticsMatcher.expectValue(SemanticsProperties.StateDescription, "2 / 2")
        // Each poll idles the main looper so that work posted by the reader's views runs, which
        // advancing the compose clock alone does not do; '2 / 2' reads as page 2 of 2.
        compose.waitUntil(30_000) { ShadowLooper.idleMainLooper(); compose.onAllNodes(page2).fetchSemanticsNodes().isNotEmpty() }
        // The last paper in OpenDocumentsSession is the one just opened, and it carries the
        // library title.
        assertEquals("Counting Heads", OpenDocumentsSession.papers.last().title)
    }
}
