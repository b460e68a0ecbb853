/*
 * Runs one queued reading reminder by passing the day, title, body and link from its input data to
 * ReadingReminderScheduler.fire, which re-checks the reminder and posts it.
 */
package com.bradania.zotero.reading.habit

import android.content.Context
import androidx.work.CoroutineWorker
import androidx.work.WorkerParameters

internal class ReadingReminderWorker(
    context: Context,
    parameters: WorkerParameters,
) : CoroutineWorker(context, parameters) {
    override suspend fun doWork(): Result {
        // These keys must match the scheduler's KEY_ constants. Work without a day ends as
        // success, so it is not retried.
        val day = inputData.getString("day") ?: return Result.success()
        val title = inputData.getString("title").orEmpty()
        val body = inputData.getString("body").orEmpty()
        ReadingReminderScheduler.fire(
            context = applicationContext,
            day = day,
            title = title,
            body = body,
            link = inputData.getString("link"),
        )
        // Reports success even when nothing was posted, so WorkManager does not run it again.
        return Result.success()
    }
}
