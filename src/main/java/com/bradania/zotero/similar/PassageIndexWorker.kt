package com.bradania.zotero.similar

import android.content.Context
import android.os.SystemClock
import android.util.Log
import androidx.work.Constraints
import androidx.work.CoroutineWorker
import androidx.work.ExistingPeriodicWorkPolicy
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequestBuilder
import androidx.work.PeriodicWorkRequestBuilder
import androidx.work.WorkManager
import androidx.work.WorkerParameters
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.billing.CachedLock
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.AccountStore
import java.util.concurrent.CancellationException
import java.util.concurrent.TimeUnit

/**
 * The background indexer — a thin scheduling shell around [SimilarPassages.runJob].
 *
 * Runs within a 6-minute time box, only while charging with the battery not low, and releases
 * the embedding model when the job ends.
 */
class PassageIndexWorker(context: Context, parameters: WorkerParameters) :
    CoroutineWorker(context, parameters) {

    override suspend fun doWork(): Result {
        val app = applicationContext
        // The worker can start in a fresh process where no activity has run, so both stores are
        // initialized here first.
        AppPrefs.init(app)
        AccountStore.init(app)
        // Marks the start of the time box. elapsedRealtime keeps counting through deep sleep and
        // ignores wall-clock changes.
        val deadline = SystemClock.elapsedRealtime()
        val outcome = try {
            SimilarPassages.runJob(
                SimilarPassages.indexer(app),
                // Positively unlocked — never "not known locked" (see CachedLock.isPositivelyUnlocked).
                { isUnlocked(app) },
                // Keep going until the worker is stopped or the time box runs out.
                { !isStopped && SystemClock.elapsedRealtime() - deadline < TIME_BOX_MILLIS },
            )
        } catch (e: CancellationException) {
            // Rethrown so that stopping the worker is not swallowed by the generic catch below.
            throw e
        } catch (e: Exception) {
            // Nothing depends on this but the panel's next open; dying quietly is correct.
            Log.w(TAG, "index job failed: ${e::class.simpleName}")
            // Success rather than failure or retry avoids WorkManager backoff; the next periodic
            // window runs the job again.
            return Result.success()
        } finally {
            // Runs on success, failure and cancellation, so the model is released every time.
            MultilingualEmbedding.release()
        }
        // Logs the elapsed time since the start of the time box, e.g. 41200 ms.
        Log.i(TAG, "index job: $outcome in ${SystemClock.elapsedRealtime() - deadline} ms")
        // Continue quickly, not via another periodic window.
        if (outcome == SimilarPassages.JobOutcome.MORE) continueSoon(app)
        return Result.success()
    }

    companion object {
        private const val TAG = "BradaniaSimilar"
        private const val PERIODIC = "bradania-similar-index"
        private const val FOLLOW_UP = "bradania-similar-index-more"
        private const val FOLLOW_UP_DELAY_SECONDS = 30L

        /** Six minutes, under WorkManager's 10-minute hard timeout. */
        const val TIME_BOX_MILLIS = 360_000L

        /**
         * Run every ~4 h while the phone charges.
         */
        private const val PERIOD_HOURS = 4L

        /**
         * Built fresh on each read. The periodic work and the follow-up share the same charging
         * and battery conditions.
         */
        private val constraints
            get() = Constraints.Builder().setRequiresCharging(true).setRequiresBatteryNotLow(true).build()

        /**
         * Lock state for the background indexer: the live entitlements, or a positively unlocked
         * cached lock.
         */
        fun isUnlocked(context: Context): Boolean =
            BillingStore.entitlements.isUnlocked || CachedLock.isPositivelyUnlocked(context)

        /** Idempotent: KEEP preserves an already-scheduled period across app launches. */
        fun schedule(context: Context) {
            WorkManager.getInstance(context).enqueueUniquePeriodicWork(
                PERIODIC,
                ExistingPeriodicWorkPolicy.KEEP,
                PeriodicWorkRequestBuilder<PassageIndexWorker>(PERIOD_HOURS, TimeUnit.HOURS)
                    .setConstraints(constraints)
                    .build(),
            )
        }

        /** Runs the remaining work shortly instead of waiting for the four-hour schedule. */
        private fun continueSoon(context: Context) {
            // The follow-up also waits for charging, so it may run well after the 30 s delay.
            val worker = OneTimeWorkRequestBuilder<PassageIndexWorker>()
                .setConstraints(constraints)
                .setInitialDelay(FOLLOW_UP_DELAY_SECONDS, TimeUnit.SECONDS)
                .build()
            // REPLACE keeps a single pending follow-up and restarts its delay.
            WorkManager.getInstance(context).enqueueUniqueWork(
                FOLLOW_UP, ExistingWorkPolicy.REPLACE, worker,
            )
        }
    }
}
