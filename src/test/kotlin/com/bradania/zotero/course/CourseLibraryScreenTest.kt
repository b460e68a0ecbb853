/*
 * Tests the course library screen on its own and inside `MainActivity` under Robolectric. The
 * first test pins a field's week paper and follows the opened paper into the installed file and
 * its lesson card. The other tests drive `MainActivity` through taps, Back, an activity result and
 * VIEW intents. They poll `OpenDocumentsSession` for the active file because opening runs
 * asynchronously on the main looper. The last test also checks that a file brought in from outside
 * is kept under the app cache, and that the Settings export shares a handoff.
 */
package com.bradania.zotero.course

import android.app.Activity
import android.app.Application
import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onAllNodesWithText
import androidx.compose.ui.test.onLast
import androidx.compose.ui.test.onNodeWithText
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performScrollTo
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.BradaniaApplication
import com.bradania.zotero.MainActivity
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.edition.EditionStrings
import com.bradania.zotero.handoff.StudentHandoffLayout
import com.bradania.zotero.reader.OpenDocumentsSession
import com.bradania.zotero.reading.guide.ReadingGuideLink
import com.bradania.zotero.reading.habit.ReadingHabitPapers
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The course library: the chosen field pins its week paper, which opens installed with its lesson;
 * from MainActivity, Back returns home, and a PDF the user brings in is kept with the own papers.
 */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class CourseLibraryScreenTest {
    /**
     * An empty compose rule, because each test supplies its own activity through Robolectric
     * instead of having the rule launch one.
     */
    @get:Rule val compose = createEmptyComposeRule()
    /**
     * Holds the PDFs the tests write for picking and viewing. It is deleted after each test.
     */
    @get:Rule val folder = TemporaryFolder()

    /**
     * Used only to resolve strings and assets and to reach app-wide shadows.
     */
    private val app: Application = ApplicationProvider.getApplicationContext()

    /** Waits for [condition], running what is due on the main looper between looks. */
    private fun waitUntil(condition: () -> Boolean) = compose.waitUntil(30_000) {
        // Idles the Robolectric main looper before each look, so that posted opening work runs.
        // Otherwise the condition would never change within the 30-second limit.
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    @Test
    fun theWeekPaperIsPinnedAndOpensWithItsLesson() {
        // Clears the course state held across tests, so no field is already chosen when the screen
        // first draws.
        AndroidCourse.resetForTests()
        val opened = mutableListOf<CoursePaper>()
        // The local-PDF and settings callbacks are null, so only course opening is reported, into
        // `opened`.
        Robolectric.buildActivity(ComponentActivity::class.java).setup().get().setContent {
            CourseLibraryScreen(onOpenCourse = { opened += it }, onOpenLocalPdf = null, onOpenSettings = null)
        }
        val title = "Counting Heads: Is a Classroom Coin Fair?"
        // Before a field is chosen, the week-pick heading is not shown.
        compose.onNodeWithText(app.getString(R.string.course_week_pick)).assertDoesNotExist()

        compose.onNodeWithText(app.getString(R.string.course_field_choose)).performClick()
        compose.onNodeWithText(app.getString(R.string.course_field_math)).performClick()
        compose.onNodeWithText(app.getString(R.string.course_week_pick)).assertExists()
        compose.onNodeWithText(title).performClick()

        // Exactly one open callback must fire for the single tap.
        val paper = opened.single()
        // The tapped paper must be the same one `weekPaper` now names for the app.
        assertEquals(paper.id, AndroidCourse.weekPaper(app)!!.id)
        val open = AndroidCourse.openPaper(app, paper)!!
        assertEquals(title, open.title)
        // The opened file must be byte-for-byte the bundled asset for this course paper.
        assertArrayEquals(app.assets.open("course/math-fair-coins/paper.pdf").readBytes(), open.file.readBytes())
        val lesson = AndroidCourse.material(app, open.file)!!.lesson!!
        val card = lesson.paperCard()!!
        assertEquals(4, card.passages.size)
        // Four passages are expected, and the findings field must hold exactly one sentence.
        assertTrue(card.sentences(PaperCardField.FINDINGS).single().text.startsWith("1521 of 3000"))
    }

    /** Read's Library tile opens the course library: Back returns home, and its "Open a PDF" shows the picked paper in the reader. */
    @Test
    @Config(application = BradaniaApplication::class)
    fun backReturnsHomeAndAPdfOpenedFromTheLibraryShows() {
        // Onboarding and terms are marked done first, so that `MainActivity` opens on home and not
        // on those screens.
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // The tile title is chosen per edition, so it is looked up through `EditionStrings` rather
        // than read from the resource directly.
        val library = app.getString(EditionStrings.resolve(app, R.string.home_library_title))
        val samples = app.getString(R.string.course_library_samples)
        val home = app.getString(R.string.home_open_pdf_title)
        // Uses `fetchSemanticsNodes` rather than an assertion, so the `waitUntil` polls below read
        // false instead of throwing.
        val shown = { text: String -> compose.onAllNodesWithText(text).fetchSemanticsNodes().isNotEmpty() }
        compose.onNodeWithText(library).performClick()
        compose.waitUntil(30_000) { shown(samples) }
        // Back must close the library in place. Home then shows again, and the activity does not
        // finish.
        activity.onBackPressedDispatcher.onBackPressed()
        compose.waitUntil(30_000) { shown(home) && !shown(samples) }
        assertFalse(activity.isFinishing)

        compose.onNodeWithText(library).performClick()
        compose.onNodeWithText(app.getString(R.string.home_open_pdf)).performClick()
        val picked = Uri.fromFile(TestPapers.lines(File(folder.root, "picked.pdf"), 11f, "Counting heads"))
        // Answers the picker that "Open a PDF" started for a result, returning RESULT_OK with the
        // written file's URI.
        shadowOf(activity).receiveResult(shadowOf(activity).nextStartedActivityForResult.intent, Activity.RESULT_OK, Intent().setData(picked))
        // The file id is the picked file's name without ".pdf".
        waitUntil { OpenDocumentsSession.activeFileId == "picked" }
        // Once the reader shows, neither the library nor home is on screen.
        compose.waitUntil(30_000) { !shown(samples) && !shown(home) }
    }

    /**
     * A PDF viewed with the app is kept with its own papers: closed on the shelf while the reader
     * shows the sample, its guide link opens it again, and the handoff export of Settings > Data
     * takes it.
     */
    @Test
    @Config(application = BradaniaApplication::class)
    fun aViewedPdfIsFoundByItsGuideLinkAndTheHandoffExport() {
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        val pdf = TestPapers.lines(File(folder.root, "coins.pdf"), 11f, "Counting heads")
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(pdf), "application/pdf")
        val viewer = Robolectric.buildActivity(MainActivity::class.java, view).setup()
        // The activity is started with a VIEW intent for the PDF, and the test waits until that
        // file is active under the id "coins".
        waitUntil { OpenDocumentsSession.activeFileId == "coins" }
        // Builds a VIEW intent for a guide link that opens the given paper key through the STEP
        // and PLAN variants.
        val guide = { key: String -> Intent(Intent.ACTION_VIEW, Uri.parse(ReadingGuideLink.url(key, ReadingGuideLink.Open.STEP, ReadingGuideLink.Via.PLAN)!!)) }
        viewer.newIntent(guide(ReadingHabitPapers.SAMPLE_KEY))
        // The sample key makes the sample paper active, replacing "coins".
        waitUntil { OpenDocumentsSession.activePaper?.isSample == true }
        // "coins" is closed before its guide link is used, so the reopen has to find the kept copy
        // rather than an open tab.
        OpenDocumentsSession.close("coins")
        viewer.newIntent(guide("coins"))
        waitUntil { OpenDocumentsSession.activeFileId == "coins" }
        // The viewed file was copied to `inbox/coins.pdf` under the app cache, and the reopened
        // paper points at that copy.
        assertEquals(File(app.cacheDir, "inbox/coins.pdf"), OpenDocumentsSession.activePaper!!.file)

        Robolectric.buildActivity(MainActivity::class.java).setup()
        compose.onNodeWithText(app.getString(R.string.settings_title)).performClick()
        compose.onNodeWithText(app.getString(R.string.settings_data)).performClick()
        // The export label appears more than once, so the last match is scrolled into view and
        // tapped.
        compose.onAllNodesWithText(app.getString(R.string.archive_export_action)).onLast().performScrollTo().performClick()
        waitUntil { shadowOf(app).peekNextStartedActivity() != null }
        // Sharing goes through a chooser. The handoff's MIME type is read from the inner intent it
        // wraps.
        val shared = shadowOf(app).nextStartedActivity.getParcelableExtra(Intent.EXTRA_INTENT, Intent::class.java)!!
        assertEquals(StudentHandoffLayout.MIME_TYPE, shared.type)
    }
}
