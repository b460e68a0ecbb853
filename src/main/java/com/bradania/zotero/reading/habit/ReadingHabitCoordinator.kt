package com.bradania.zotero.reading.habit

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.lifecycle.DefaultLifecycleObserver
import androidx.lifecycle.LifecycleOwner
import androidx.lifecycle.ProcessLifecycleOwner
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkManager
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.TrialNotices
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.widget.ContinueReadingWidget
import java.time.ZoneId
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.SupervisorJob
import kotlinx.coroutines.delay
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * Keeps the consumers of the reading plan in step with the reading habit store: the widget's
 * "next step" feed file, the reading reminders, and the trial notices' counted days.
 *
 * Everything runs on ONE serial worker. [schedule] waits [SETTLE_MS] for edits to settle;
 * [refreshNow] runs at once, on the process lifecycle boundaries. The refresh itself runs in
 * [NonCancellable], so once started it finishes.
 */
object ReadingHabitCoordinator {

    @Volatile
    private var appContext: Context? = null
    private var pending: Job? = null
    /**
     * Null until the first refresh records a baseline, so that first reading never counts as a
     * change in taken days.
     */
    private var lastTaken: Set<LocalDay>? = null
    /**
     * One thread at a time, so refreshes never overlap and lastTaken needs no lock. SupervisorJob
     * keeps one failed refresh from cancelling later ones.
     */
    private val scope = CoroutineScope(SupervisorJob() + Dispatchers.IO.limitedParallelism(1))

    /** How long edits must settle before a deferred refresh runs. */
    const val SETTLE_MS = 1_000L

    /** Wakes this long after midnight, and never sooner than [MIDNIGHT_MIN_DELAY_MS] from now. */
    const val MIDNIGHT_MARGIN_MS = 5_000L
    const val MIDNIGHT_MIN_DELAY_MS = 60_000L

    /** One slot, so a second midnight REPLACES the first instead of stacking behind it. */
    const val MIDNIGHT_WORK = "bradania.guide.widget.midnight"

    /**
     * Starts watching. Does nothing unless the current edition reminds by reading plan, or when
     * already installed.
     */
    fun install(context: Context) {
        if (!BradaniaEdition.current.remindsByReadingPlan) return
        // appContext doubles as the installed flag. A second install would otherwise register the
        // listener and the lifecycle observer twice.
        if (appContext != null) return
        appContext = context.applicationContext

        // Hooked only if the store is live at install time; later edits then each restart the
        // settle delay.
        ReadingHabitStore.live?.listeners?.plusAssign { schedule() }
        ProcessLifecycleOwner.get().lifecycle.addObserver(object : DefaultLifecycleObserver {
            override fun onStart(owner: LifecycleOwner) = refreshNow()
            override fun onStop(owner: LifecycleOwner) = refreshNow()
        })

        schedule()
    }

    /** The store changed. Defers, so a burst of edits refreshes once. */
    fun schedule() {
        enqueue(SETTLE_MS)
    }

    /** Refreshes without waiting for edits to settle. */
    fun refreshNow() {
        enqueue(0L)
    }

    /**
     * Serialised. Replaces any refresh still waiting to run; a refresh that has already started
     * runs to completion.
     */
    @Synchronized
    private fun enqueue(delayMs: Long) {
        // Before install there is no context, so requests are dropped rather than queued.
        val context = appContext ?: return
        // Cancels a job still in its delay. A job already inside NonCancellable ignores this, and
        // the new one runs after it on the serial worker.
        pending?.cancel()
        pending = scope.launch {
            if (delayMs > 0) delay(delayMs)
            withContext(NonCancellable) {
                runCatching { refresh(context) }.onFailure {
                    // Rethrown so cancellation still reaches the job instead of being swallowed
                    // with other failures.
                    if (it is CancellationException) throw it
                    // Other failures are dropped; only cancellation propagates.
                }
            }
        }
    }

    private suspend fun refresh(context: Context) {
        writeFeed(context)
        ReadingReminderScheduler.refresh(context)

        val taken = ReadingReminderScheduler.takenDays()
        if (taken != lastTaken) {
            val wasWatching = lastTaken != null
            lastTaken = taken
            // Not on first observation.
            if (wasWatching) TrialNotices.refreshAll(context, BillingStore.entitlements)
        }
    }

    /**
     * Writes the next-step line and asks the widget to repaint, but only when the written line
     * CHANGED.
     *
     * While the line has a deadline, also parks one wake-up just past next local midnight; a new
     * one REPLACES the old per [MIDNIGHT_WORK], so the work never stacks. Without a deadline the
     * parked wake-up is cancelled.
     *
     * [now] can be injected in place of the current time.
     */
    suspend fun writeFeed(context: Context, now: Long = System.currentTimeMillis()) {
        val store = ReadingHabitStore.live ?: return

        // Read on every call, so the next refresh picks up a time zone change.
        val zone = ZoneId.systemDefault()
        val strings = AndroidHabitStrings.words(context)
        val papers = ReadingReminderScheduler.papers(store)
        val feed = NextStepFeedBuilder.entry(
            papers = papers,
            today = LocalDay.of(now, zone),
            untitled = strings.shortTitle(null),
            words = strings::nextStep,
        )

        // write reports whether the file content changed, and an unchanged line skips the widget
        // repaint.
        val changed = NextStepFeed.write(feed, NextStepFeed.file(context.filesDir))
        if (changed) ContinueReadingWidget().updateAll(context)

        val work = WorkManager.getInstance(context)
        // A null feed counts as no deadline, so the wake-up is cancelled then too.
        if (feed?.deadline == null) {
            work.cancelUniqueWork(MIDNIGHT_WORK)
        } else {
            val midnightMs = LocalDay.of(now, zone).plusDays(1).start(zone)
            // At 23:59:30, midnight is 30 s away; adding the 5 s margin gives 35 s, which is
            // raised to 60 s, so the wake-up lands at 00:00:30. At 22:00 it waits 2 h 5 s.
            work.enqueueUniqueWork(
                MIDNIGHT_WORK,
                ExistingWorkPolicy.REPLACE,
                OneTimeWorkRequest.Builder(NextStepMidnightWorker::class.java)
                    .setInitialDelay(
                        maxOf(MIDNIGHT_MIN_DELAY_MS, midnightMs - now + MIDNIGHT_MARGIN_MS),
                        TimeUnit.MILLISECONDS,
                    )
                    .build(),
            )
        }
    }
}
