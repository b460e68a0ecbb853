package com.bradania.zotero.reading

import android.app.Application
import android.view.View
import android.view.ViewGroup
import androidx.activity.ComponentActivity
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.text.AnnotatedString
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.AppScreens
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.course.AndroidCourse
import com.bradania.zotero.course.CourseReviewRecord
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reader.PdfPageView
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reading.guide.ReadingGuide
import com.bradania.zotero.reading.guide.ReadingGuideLink
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox
import com.bradania.zotero.reading.guide.ReadingGuideSession
import com.bradania.zotero.reading.guide.ReadingGuideStore
import com.bradania.zotero.reading.habit.LocalDay
import com.bradania.zotero.reading.habit.ReadingHabitStore
import java.io.File
import java.time.Duration
import java.time.Instant
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The reading guide in the reader as MainActivity builds it: the strip's offer, steps and close,
 * and a guide link that reopens it; on a paper of one's own the plan with its own date, the first
 * pass with its summary, an item found, checked and put in one's own words, and the recall; on a
 * read course paper its review.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1200dp")
class ReadingGuideTest {
    @get:Rule
    val folder = TemporaryFolder()

    // Compose's frames are driven through its test rule: Robolectric's reset between tests can
    // leave the app's Choreographer frame pending.
    @get:Rule
    val compose = createEmptyComposeRule()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var activity: ComponentActivity

    /** The guided paper in the reader, once the guide's offer shows. */
    private fun open(): ReaderController = TestPapers.showGuided(folder.root, sample = true, compose.mainClock::advanceTimeByFrame).let { (shown, controller) ->
        activity = shown
        controller
    }

    /** [paper] in a new reader. */
    private fun show(paper: OpenPaper): ReaderController = TestPapers.showInReader(paper).let { (shown, workspace) ->
        activity = shown
        workspace.primary
    }

    private fun text(id: Int) = activity.getString(id)

    private fun texts() = AppScreens.texts(activity)

    private fun shows(id: Int) = texts().contains(text(id))

    private fun tap(id: Int) = AppScreens.tap(activity, text(id))

    private fun waitFor(condition: () -> Boolean) = AppScreens.waitFor(activity, compose.mainClock::advanceTimeByFrame, condition)

    /** Types [typed] into the one text field on screen, as the keyboard would. */
    private fun type(typed: String) {
        fun fields(node: SemanticsNode): List<SemanticsNode> =
            listOfNotNull(node.takeIf { it.config.getOrNull(SemanticsActions.SetText) != null }) + node.children.flatMap(::fields)
        waitFor { AppScreens.roots(activity).any { fields(it.semanticsOwner.unmergedRootSemanticsNode).isNotEmpty() } }
        val field = AppScreens.roots(activity).flatMap { fields(it.semanticsOwner.unmergedRootSemanticsNode) }.single()
        field.config[SemanticsActions.SetText].action!!.invoke(AnnotatedString(typed))
    }

    /** One page of "Attention" in large type on every line, so a press anywhere on its left lands on the word. */
    private fun wordPaper(): File = PDDocument().use { doc ->
        PDPageContentStream(doc, PDPage().also(doc::addPage)).use { out ->
            (0 until 18).forEach { line ->
                out.beginText()
                out.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 40f)
                out.newLineAtOffset(72f, 740f - 40f * line)
                out.showText("Attention")
                out.endText()
            }
        }
        File(folder.root, "paper.pdf").also(doc::save)
    }

    /** Long-presses the page until a word is selected, a moment after the page last moved. */
    private fun selectAWord(controller: ReaderController) {
        fun views(view: View): List<View> = listOf(view) + ((view as? ViewGroup)?.let { g -> (0 until g.childCount).flatMap { views(g.getChildAt(it)) } } ?: emptyList())
        waitFor { views(activity.window.decorView).filterIsInstance<PdfPageView>().firstOrNull()?.width ?: 0 > 0 }
        val view = views(activity.window.decorView).filterIsInstance<PdfPageView>().first()
        // A lone page stands centred in the view; the word spans 12% to 40% of its width on every line.
        var presses = 0
        while (controller.selection == null && presses < 10) {
            AppScreens.longPress(view, view.width * 0.25f, view.height * (0.3f + 0.02f * presses++))
        }
        waitFor { controller.selection != null }
    }

    @Test
    fun theGuideStripStepsThroughThePaperClosesAndAGuideLinkReopensIt() {
        val controller = open()
        tap(R.string.reader_guide_offer_start)
        waitFor { texts().contains(text(R.string.reader_guide_step_title)) }
        tap(R.string.reader_guide_action_next)
        waitFor { texts().contains(text(R.string.reader_guide_step_abstract)) }
        tap(R.string.common_close)
        waitFor { !texts().contains(text(R.string.reader_guide_step_abstract)) }
        // A guide link to this paper brings the strip back at the step it was left on.
        assertTrue(ReadingGuideLinkInbox.receive(ReadingGuideLink.url(controller.readingFileId, ReadingGuideLink.Open.STEP, ReadingGuideLink.Via.LIBRARY)))
        waitFor { texts().contains(text(R.string.reader_guide_step_abstract)) }
    }

    @Test
    fun onOnesOwnPaperThePlanTheFirstPassAFoundItemInOwnWordsAndTheRecallAreKept() {
        // Highlighting a paper of one's own is paid: the user starts the trial, as the paywall offers.
        BillingStore.start(app)
        runBlocking { BillingStore.startTrial() }
        val paper = OpenPaper(wordPaper(), null, null, "Test paper")
        var controller = show(paper)
        val key = controller.readingFileId
        waitFor { shows(R.string.reader_guide_offer_title) }
        tap(R.string.reader_guide_offer_start)

        // A plan to finish by a date of one's own, typed into the date field, with no reminder.
        waitFor { shows(R.string.reader_guide_plan_ask) }
        tap(R.string.reader_guide_plan_pick_date)
        val deadline = LocalDate.now().plusDays(5)
        type(deadline.format(DateTimeFormatter.ofPattern("MMddyyyy")))
        tap(R.string.reader_guide_plan_date_confirm)
        waitFor { shows(R.string.reader_guide_plan_time_ask) }
        tap(R.string.reader_guide_plan_time_none)
        waitFor { shows(R.string.reader_guide_plan_made) }
        tap(R.string.reader_guide_action_continue)

        // The first pass, its summary saved on the way to the second.
        listOf(
            R.string.reader_guide_step_title,
            R.string.reader_guide_step_abstract,
            R.string.reader_guide_step_figures,
            R.string.reader_guide_step_conclusion,
        ).forEach { step ->
            waitFor { shows(step) }
            tap(R.string.reader_guide_action_next)
        }
        waitFor { shows(R.string.reader_guide_step_summary) }
        type("Attention is all it says.")
        tap(R.string.reader_guide_action_save_summary)

        // The last of the five items found with a highlight, checked, and put in one's own words.
        waitFor { shows(R.string.reader_guide_five_label) }
        tap(R.string.reader_guide_five_find_row)
        waitFor { shows(R.string.reader_guide_find_limitations) }
        selectAWord(controller)
        tap(R.string.reader_guide_action_find)
        waitFor { shows(R.string.reader_guide_own_write) || shows(R.string.reader_guide_action_keep) }
        // A verdict that places the answer elsewhere still lets the highlight be kept.
        if (shows(R.string.reader_guide_action_keep)) tap(R.string.reader_guide_action_keep)
        tap(R.string.reader_guide_own_write)
        type("Only one word, many times.")
        tap(R.string.reader_guide_own_save)
        waitFor { shows(R.string.reader_guide_own_yours) && texts().contains("Only one word, many times.") }
        tap(R.string.reader_guide_action_continue)
        waitFor { shows(R.string.reader_guide_five_found_row) }

        val store = ReadingGuideStore.shared!!
        val state = store.state(key)!!
        assertEquals("Attention is all it says.", state.summary)
        assertTrue(state.isFound(PaperCardField.LIMITATIONS))
        assertEquals("Only one word, many times.", state.item(PaperCardField.LIMITATIONS)!!.ownWords)
        assertEquals(LocalDay.of(deadline), ReadingHabitStore(store).record(key)!!.plan!!.deadline)

        // Read three days ago, the paper asks its first recall when it opens again.
        ReadingHabitStore(store).update(key) {
            it.schedulingRecall(System.currentTimeMillis() - Duration.ofDays(3).toMillis(), ZoneId.systemDefault())
        }
        controller = show(paper)
        waitFor { shows(R.string.reader_guide_recall_ask_3) }
        type("Attention, over and over.")
        tap(R.string.reader_guide_recall_review)
        // The answer stands beside what was found in the paper: the highlighted word.
        waitFor { shows(R.string.reader_guide_recall_yours) && texts().containsAll(listOf("Attention, over and over.", "Attention")) }
        tap(R.string.reader_guide_action_continue)
        waitFor { !shows(R.string.reader_guide_recall_yours) }
        assertEquals("Attention, over and over.", ReadingHabitStore(store).record(controller.readingFileId)!!.recall.first().answer)
    }

    @Test
    fun aReadCoursePaperRunsItsReviewToTheEnd() {
        AndroidCourse.resetForTests()
        val paper = AndroidCourse.openPaper(app, AndroidCourse.library(app).paper("math-fair-coins")!!)!!
        val review = AndroidCourse.material(app, paper.file)!!.lesson!!.review
        // The lesson's paper was read through the guide to its end.
        val now = Instant.now()
        ReadingGuideStore.shared!!.update(paper.fileId) {
            it.copy(startedAt = now, readAt = now, step = ReadingGuide.Step.DONE, updatedAt = now)
        }
        show(paper)
        waitFor { shows(R.string.reader_guide_step_done) }
        tap(R.string.reader_guide_review_header)
        review.forEach { item ->
            waitFor { texts().contains(item.question) }
            AppScreens.tap(activity, item.choices[item.answer])
            waitFor { shows(R.string.reader_guide_review_right) }
            tap(R.string.reader_guide_action_next)
        }
        waitFor { shows(R.string.reader_guide_review_done) && texts().contains("${review.size} / ${review.size}") }
        tap(R.string.reader_guide_action_continue)
        waitFor { shows(R.string.reader_guide_step_done) }
        val saved = ReadingGuideStore.shared!!.state(paper.fileId)!!.extra(ReadingGuideSession.REVIEW_KEY) as JSONObject
        assertEquals(review.size, CourseReviewRecord.fromJson(saved)!!.matched)
    }
}
