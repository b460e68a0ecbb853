/*
 * Drives the rename activity under Robolectric the way a share from another app would. A PDF with
 * a DOI inside its text is sent as an ACTION_SEND stream, and a local CrossrefServer answers the
 * lookup. The test then presses save, answers the document picker with a file URI and compares
 * bytes. setUp points CrossrefLookup at the local server through a system property before any
 * activity is built. tearDown clears that property and closes the server, so later tests see no
 * leftover address.
 */
package com.bradania.zotero.rename

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.stubs.CrossrefServer
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** A PDF shared to the rename activity is saved as a copy under the name its DOI resolves to. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class RenamePdfActivityTest {
    /**
     * The rule is empty because Robolectric builds the activity below; the rule only finds and
     * waits on the Compose nodes that activity shows.
     */
    @get:Rule val compose = createEmptyComposeRule()
    @get:Rule val folder = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()
    /**
     * The server knows exactly one work, and the expected file name in the test is built from that
     * work's first author, year and title.
     */
    private val crossref = CrossrefServer(
        listOf(CrossrefServer.Work("10.5555/heads.2024", "Counting Heads in Class", listOf("Tally", "Count"), 2024, "Classroom Numbers")),
    )

    @Before
    fun setUp() {
        AppPrefs.init(app)
        System.setProperty(CrossrefLookup.BASE_PROPERTY, crossref.baseUrl)
    }

    @After
    fun tearDown() {
        System.clearProperty(CrossrefLookup.BASE_PROPERTY)
        crossref.close()
    }

    /** A one-page PDF whose text carries [line]. */
    private fun paper(file: File, line: String): File = TestPapers.lines(file, 11f, line)

    @Test
    fun sharedPdfIsSavedUnderTheNameItsDoiResolvesTo() {
        // The DOI sits inside a sentence and the file name carries nothing of it, so the activity
        // has to pick the DOI out of the page text.
        val pdf = paper(folder.newFile("scan_0042.pdf"), "Available at doi:10.5555/heads.2024 for all readers.")
        val shared = Intent(Intent.ACTION_SEND).setType("application/pdf").putExtra(Intent.EXTRA_STREAM, Uri.fromFile(pdf))
        val activity = Robolectric.buildActivity(RenamePdfActivity::class.java, shared).setup().get()

        // The name is first author 'Tally', year 2024 and the title, with two spaces around the
        // year; the second author 'Count' does not appear.
        val name = "Tally  (2024)  Counting Heads in Class.pdf"
        val renamed = app.getString(R.string.rename_result_renamed, name)
        // The lookup finishes asynchronously, so the test polls up to 10 seconds for the result
        // line. The request list must then hold exactly one works call for the DOI.
        compose.waitUntil(10_000) { compose.onAllNodesWithText(renamed).fetchSemanticsNodes().isNotEmpty() }
        assertEquals(listOf("/works/10.5555/heads.2024"), crossref.requests)

        compose.onNodeWithText(app.getString(R.string.rename_intent_save)).performClick()
        // Save opens a create-document picker rather than writing a file itself; the shadow
        // returns that intent so its action and proposed title can be checked.
        val picker = shadowOf(activity).nextStartedActivityForResult
        assertEquals(Intent.ACTION_CREATE_DOCUMENT, picker.intent.action)
        assertEquals(name, picker.intent.getStringExtra(Intent.EXTRA_TITLE))
        val target = File(folder.root, "chosen.pdf")
        // Answers the picker with RESULT_OK and a file URI under the temporary folder, the way a
        // chosen location would arrive.
        shadowOf(activity).receiveResult(picker.intent, Activity.RESULT_OK, Intent().setData(Uri.fromFile(target)))

        // The activity finishes once the copy is written. The target must match the shared PDF
        // byte for byte, so the save copies the file unchanged.
        compose.waitUntil(10_000) { activity.isFinishing }
        assertArrayEquals(pdf.readBytes(), target.readBytes())
    }
}
