package com.bradania.zotero.reading

import androidx.activity.ComponentActivity
import com.bradania.zotero.AppScreens
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reading.guide.ReadingGuideLink
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox
import java.io.File
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/**
 * The reading guide in the reader as MainActivity builds it: the strip's offer, steps and close,
 * and a guide link that reopens it.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1200dp")
class ReadingGuideTest {
    @get:Rule
    val folder = TemporaryFolder()

    private lateinit var activity: ComponentActivity

    /** The guided paper in the reader, once the guide's offer shows. */
    private fun open(): ReaderController = TestPapers.showGuided(folder.root, sample = true).let { (shown, controller) ->
        activity = shown
        controller
    }

    private fun text(id: Int) = activity.getString(id)

    private fun texts() = AppScreens.texts(activity)

    private fun tap(id: Int) = AppScreens.tap(activity, text(id))

    private fun waitFor(condition: () -> Boolean) = AppScreens.waitFor(activity, condition = condition)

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
}
