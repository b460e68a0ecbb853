package com.bradania.zotero.reading.habit

import android.content.Context
import androidx.glance.appwidget.updateAll
import androidx.work.Worker
import androidx.work.WorkerParameters
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.widget.ContinueReadingWidget
import kotlinx.coroutines.runBlocking

/**
 * Rewrites the next-step feed and refreshes the Continue Reading widget.
 */
class NextStepMidnightWorker(context: Context, parameters: WorkerParameters) :
    Worker(context, parameters) {
    override fun doWork(): Result {
        // Editions that do not remind by reading plan have nothing to do here.
        if (!BradaniaEdition.current.remindsByReadingPlan) return Result.success()
        // The store is initialised before the feed is written from it.
        ReadingHabitStore.init(applicationContext)
        runBlocking { ReadingHabitCoordinator.writeFeed(applicationContext) }
        // This runs after the feed is written so the widget shows the new feed.
        runBlocking { ContinueReadingWidget().updateAll(applicationContext) }
        return Result.success()
    }
}
