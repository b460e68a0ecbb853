package com.bradania.zotero.reading

import android.Manifest
import android.app.Application
import android.app.NotificationManager
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import androidx.work.Configuration
import androidx.work.WorkManager
import androidx.work.testing.SynchronousExecutor
import androidx.work.testing.WorkManagerTestInitHelper
import com.bradania.zotero.AppScreens
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox
import com.bradania.zotero.reading.habit.NextStepFeed
import com.bradania.zotero.reading.habit.ReadingReminderScheduler
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Before
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * A reading plan made in the guide's strip: its reminder, whose link reopens the guide, and the
 * widget's next step. A class of its own, as the habit store keeps the first Application's guide
 * store for the whole JVM.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1200dp")
class ReadingPlanTest {
    @get:Rule
    val folder = TemporaryFolder()

    private val app: Application = ApplicationProvider.getApplicationContext()
    private lateinit var activity: ComponentActivity

    @Before
    fun setUp() {
        WorkManagerTestInitHelper.initializeTestWorkManager(app, Configuration.Builder().setExecutor(SynchronousExecutor()).build())
    }

    /** The guided paper in the reader, once the guide's offer shows. */
    private fun open(): ReaderController = TestPapers.showGuided(folder.root, sample = false).let { (shown, controller) ->
        activity = shown
        controller
    }

    private fun text(id: Int) = activity.getString(id)

    private fun texts() = AppScreens.texts(activity)

    private fun tap(id: Int) = AppScreens.tap(activity, text(id))

    private fun waitFor(condition: () -> Boolean) = AppScreens.waitFor(activity, condition = condition)

    @Test
    fun aReadingPlanRemindsWithALinkBackToTheGuideAndFeedsTheWidget() {
        shadowOf(app).grantPermissions(Manifest.permission.POST_NOTIFICATIONS)
        open()
        tap(R.string.reader_guide_offer_start)
        waitFor { texts().contains(text(R.string.reader_guide_plan_ask)) }
        tap(R.string.reader_guide_plan_tomorrow)
        waitFor { texts().contains(text(R.string.reader_guide_plan_time_ask)) }
        tap(R.string.reader_guide_plan_time_confirm)
        waitFor { texts().contains(text(R.string.reader_guide_plan_made)) }

        // The plan's edits settle, then the reminder is queued and the widget's line written.
        val work = WorkManager.getInstance(app)
        waitFor { work.getWorkInfosByTag(ReadingReminderScheduler.TAG).get().isNotEmpty() }
        val feed = NextStepFeed.file(app.filesDir)
        waitFor { feed.exists() }
        assertTrue(feed.readText(), feed.readText().contains("Test paper"))

        // The reminder comes due: it posts a notification whose tap opens the guide's link.
        work.getWorkInfosByTag(ReadingReminderScheduler.TAG).get().forEach {
            WorkManagerTestInitHelper.getTestDriver(app)!!.setInitialDelayMet(it.id)
        }
        // The worker posts from its own thread: wait for the notification.
        val notifications = shadowOf(app.getSystemService(NotificationManager::class.java))
        waitFor { notifications.getNotification(ReadingReminderScheduler.NOTIFICATION_ID) != null }
        val posted = notifications.getNotification(ReadingReminderScheduler.NOTIFICATION_ID)
        val link = shadowOf(posted.contentIntent).savedIntent.data.toString()

        tap(R.string.reader_guide_action_continue)
        tap(R.string.common_close)
        waitFor { !texts().contains(text(R.string.reader_guide_step_title)) }
        assertTrue(link, ReadingGuideLinkInbox.receive(link))
        waitFor { texts().contains(text(R.string.reader_guide_step_title)) }
        assertEquals(null, ReadingGuideLinkInbox.forReader)
    }
}
