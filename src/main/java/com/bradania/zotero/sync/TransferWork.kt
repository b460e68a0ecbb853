package com.bradania.zotero.sync

import android.content.Context
import androidx.concurrent.futures.await
import androidx.work.ExistingWorkPolicy
import androidx.work.OneTimeWorkRequest
import androidx.work.WorkInfo
import androidx.work.WorkManager
import kotlinx.coroutines.flow.first

/**
 * Shared helpers for enqueueing and cancelling the background transfer jobs.
 */
object TransferWork {

    /** The tag that scopes a job to its account. */
    fun accountTag(accountId: String): String = "account:$accountId"

    /**
     * True iff [info] carries [accountId]'s account tag.
     */
    fun belongsTo(info: WorkInfo, accountId: String): Boolean =
        accountTag(accountId) in info.tags

    // region gate

    /**
     * Enqueues [request] UNLESS any run of the unique work [name] is still unfinished.
     * Returns `true` when the job was enqueued.
     */
    suspend fun enqueueUnlessBusy(context: Context, name: String, request: OneTimeWorkRequest): Boolean {
        val wm = WorkManager.getInstance(context)
        // Reads one snapshot of the unique work; any run not yet finished makes this return false
        // without enqueuing.
        if (wm.getWorkInfosForUniqueWorkFlow(name).first().any { !it.state.isFinished }) return false
        // KEEP leaves any unfinished run already under name in place instead of replacing it.
        wm.enqueueUniqueWork(name, ExistingWorkPolicy.KEEP, request)
        return true
    }

    /**
     * Cancels the unfinished runs under [name] that carry [accountId]'s tag, waiting for each
     * cancel operation to complete. Finished runs are left alone.
     */
    suspend fun cancel(context: Context, name: String, accountId: String) {
        val wm = WorkManager.getInstance(context)
        // Runs of other accounts under the same name are untouched; each matching cancel is
        // awaited before the next starts.
        wm.getWorkInfosForUniqueWorkFlow(name).first()
            .filter { belongsTo(it, accountId) && !it.state.isFinished }
            .forEach { wm.cancelWorkById(it.id).result.await() }
    }

    // endregion
}
