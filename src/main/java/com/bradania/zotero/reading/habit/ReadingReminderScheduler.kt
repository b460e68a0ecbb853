package com.bradania.zotero.reading.habit

import android.app.PendingIntent
import android.content.Context
import android.content.Intent
import android.net.Uri
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.workDataOf
import com.bradania.zotero.MainActivity
import com.bradania.zotero.billing.TrialReminderScheduler
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.observability.AppState
import java.time.ZoneId
import java.util.concurrent.TimeUnit
import kotlin.math.max

/**
 * Schedules reading-plan reminders as tagged WorkManager work and posts them when they come due.
 *
 * Only runs when the current edition reminds by reading plan.
 */
object ReadingReminderScheduler {

    /**
     * Every reading reminder carries this tag so refresh can cancel the whole set in one call.
     */
    const val TAG = "bradania.guide"
    const val NOTIFICATION_ID = 1014

    /**
     * ReadingReminderWorker reads these keys as string literals, so a renamed key must change
     * there too.
     */
    const val KEY_DAY = "day"
    const val KEY_TITLE = "title"
    const val KEY_BODY = "body"
    const val KEY_LINK = "link"

    /** The store's papers. */
    fun papers(store: ReadingHabitStore): List<ReadingPaper> = store.papers()

    /** The days already taken by the reading plan's notices. */
    fun takenDays(now: Long = System.currentTimeMillis()): Set<LocalDay> {
        val store = ReadingHabitStore.live ?: return emptySet()
        return ReadingReminderPlan.days(
            papers = papers(store),
            now = now,
            zone = ZoneId.systemDefault(),
        )
    }

    /** Plan all reminders from the current library and register their wake-ups as unique work. */
    fun refresh(context: Context, now: Long = System.currentTimeMillis()) {
        if (!BradaniaEdition.current.remindsByReadingPlan) return
        val appContext = context.applicationContext
        // Use the in-process store rather than reopening it.
        val store = ReadingHabitStore.live ?: return
        val pass = ReadingReminderPass.run(
            papers = papers(store),
            now = now,
            zone = ZoneId.systemDefault(),
            pending = emptyList(),
            mayDeliver = TrialReminderScheduler.mayDeliver(appContext),
            words = AndroidHabitStrings.words(appContext),
        )

        val workManager = WorkManager.getInstance(appContext)
        // Clearing first drops reminders the new plan no longer holds; without it they would still
        // fire.
        workManager.cancelAllWorkByTag(TAG)

        pass.queue.forEach { due ->
            val request = OneTimeWorkRequestBuilder<ReadingReminderWorker>()
                // Never sooner than a minute from now.
                .setInitialDelay(max(60_000L, due.notice.fireAt - now), TimeUnit.MILLISECONDS)
                .setInputData(
                    workDataOf(
                        KEY_DAY to due.notice.day.toString(),
                        KEY_TITLE to due.title,
                        KEY_BODY to due.body,
                        KEY_LINK to due.link,
                    ),
                )
                .addTag(TAG)
                .build()
            // Work is unique per notice identifier, and a repeat refresh replaces that notice's
            // pending request.
            workManager.enqueueUniqueWork(due.notice.identifier, ExistingWorkPolicy.REPLACE, request)
        }
    }

    /** Post a due reminder after re-checking that it is still due and may be delivered. */
    internal fun fire(
        context: Context,
        day: String,
        title: String,
        body: String,
        link: String?,
        now: Long = System.currentTimeMillis(),
    ) {
        if (!BradaniaEdition.current.remindsByReadingPlan) return
        val appContext = context.applicationContext
        // A reminder is dropped rather than delayed while the app is in the foreground or delivery
        // is not allowed.
        if (AppState.isForeground() || !TrialReminderScheduler.mayDeliver(appContext)) return

        // The store may not have been opened yet in this process.
        ReadingHabitStore.init(appContext)
        val store = ReadingHabitStore.live ?: return
        val zone = ZoneId.systemDefault()
        // An unparseable stored day posts nothing.
        val storedDay = LocalDay.parse(day) ?: return
        val paperList = papers(store)
        // The plan is asked again from just before the stored day, and only a notice on that exact
        // day is kept. If the plan no longer has one, nothing is posted.
        val notice = ReadingReminderPlan.notices(
            papers = paperList,
            now = storedDay.start(zone) - 1L,
            zone = zone,
        ).firstOrNull { it.day == storedDay } ?: return
        // Rebuild the wording from the current settings rather than reusing the queued text.
        val rebuilt = AndroidHabitStrings.words(appContext).words(
            notice = notice,
            papers = paperList.associateBy { it.key },
        ) ?: return

        // The channel is ensured before every post because this can run in a fresh process.
        TrialReminderScheduler.ensureChannel(appContext)
        // Every reading reminder is posted under the same id.
        TrialReminderScheduler.post(
            app = appContext,
            id = NOTIFICATION_ID,
            title = rebuilt.title,
            body = rebuilt.body,
            intent = opens(appContext, rebuilt.link ?: link),
            what = "guide reminder $day",
        )
    }

    private fun opens(context: Context, link: String?): PendingIntent {
        val intent = Intent(context, MainActivity::class.java).addFlags(
            Intent.FLAG_ACTIVITY_NEW_TASK or Intent.FLAG_ACTIVITY_SINGLE_TOP,
        )
        // With a link the tap opens it as a view of that URI. Without one it only brings up
        // MainActivity.
        if (link != null) intent.setAction(Intent.ACTION_VIEW).setData(Uri.parse(link))
        // FLAG_IMMUTABLE is required for apps targeting Android 12 and later.
        return PendingIntent.getActivity(
            context,
            NOTIFICATION_ID,
            intent,
            PendingIntent.FLAG_UPDATE_CURRENT or PendingIntent.FLAG_IMMUTABLE,
        )
    }
}
