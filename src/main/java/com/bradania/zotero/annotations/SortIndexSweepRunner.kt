/*
 * Repairs annotation sort indexes once per signed-in user. runIfNeeded checks the user's persisted
 * done marker and a mutex, then runs a SortIndexSweep over the personal library plus every catalog
 * group and logs the outcome. ClientLibrary adapts ZoteroClient for the sweep: it pages
 * annotations, serves page heights from one cached PDF at a time, and patches or rereads items
 * within the scope it is given.
 */
package com.bradania.zotero.annotations

import android.content.Context

import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.pdf.PdfPageHeights
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.ZoteroClient
import com.bradania.zotero.zotero.ZoteroNotFoundException

import java.util.concurrent.CancellationException

import kotlinx.coroutines.delay
import kotlinx.coroutines.sync.Mutex

import org.json.JSONObject

/**
 * Runs the one-shot sort-index sweep. [running] keeps a second caller from starting a sweep
 * while one is already in progress.
 */
object SortIndexSweepRunner {
    /**
     * Used with tryLock, so a concurrent caller returns at once instead of waiting for the running
     * sweep.
     */
    private val running = Mutex()

    suspend fun runIfNeeded(context: Context, client: ZoteroClient) {
        if (!client.isSignedIn) return
        val app = context.applicationContext
        val store = SortIndexSweepStore(app, client.userId)
        // The store is keyed by userId, so a sweep that finished for one account does not skip
        // another account.
        if (store.doneVersion() != null) return
        // This returns before the try, so the finally block never unlocks a mutex this call does
        // not hold.
        if (!running.tryLock()) return
        try {
            val sweep = SortIndexSweep(
                client.userId,
                library = ClientLibrary(client),
                state = store,
                appVersion = 6,
                pause = { seconds -> delay((1_000.0 * seconds).toLong()) },
            )
            report(sweep.run(scopes(app, client)))
        } catch (crash: CancellationException) {
            throw crash
        } catch (crash: Exception) {
            // Only the exception's class name is recorded, not its message.
            DiagnosticLog.recordFailure("annotations", "sort-index sweep failed", crash.javaClass.simpleName)
        } finally {
            running.unlock()
        }
    }

    private fun report(result: SortIndexSweep.Result) {
        if (result.outcome == SortIndexSweep.Outcome.ALREADY_DONE) return
        DiagnosticLog.record(
            category = "annotations",
            message = "sort-index sweep ${result.outcome.name.lowercase()} · fixed ${result.fixed}",
        )
        // Analytics fire only when the sweep sets signal, while every outcome except ALREADY_DONE
        // is logged.
        if (result.signal) {
            Analytics.sortIndexSwept(fixed = result.fixed, completed = result.outcome == SortIndexSweep.Outcome.COMPLETED)
        }
    }

    /** The personal library plus every group known to the sync catalog. */
    private fun scopes(context: Context, client: ZoteroClient): List<SortIndexSweep.Scope> {
        // If the catalog fails, only the personal library is swept. Group ids are deduplicated and
        // sorted, so [7, 3, 7] gives the scopes null, 3, 7.
        val groups = runCatching {
            SyncCatalog(context, client.userId).entries().mapNotNull { it.groupId }.distinct().sorted()
        }.getOrDefault(emptyList())
        return listOf(SortIndexSweep.Scope(null)) + groups.map { SortIndexSweep.Scope(it) }
    }

    /** The live-library face the sweep drives, over [ZoteroClient]. */
    private class ClientLibrary(private val client: ZoteroClient) : SortIndexSweep.Library {

        // One open PDF at a time, kept while consecutive annotations share the same attachment.
        private var openKey: String? = null
        private var open: PdfPageHeights? = null

        override suspend fun page(scope: SortIndexSweep.Scope, start: Int, limit: Int): SortIndexSweep.Page {
            val page = client.annotationPage(groupId = scope.groupId, start = start, limit = limit)
            return SortIndexSweep.Page(
                items = page.items.map { annotation ->
                    SortIndexSweep.Listed(
                        item = SortIndexRepair.Item(annotation.key, annotation.version, annotation.data),
                        parentItem = annotation.parentItem,
                        createdByUserId = annotation.createdByUserId,
                    )
                },
                total = page.total,
            )
        }

        override suspend fun heights(scope: SortIndexSweep.Scope, attachmentKey: String?): ZoteroSortIndex.PageHeights {
            if (attachmentKey == null) return ZoteroSortIndex.PageHeights.NONE
            // This also applies when the last lookup found no cached file (open is null), so
            // consecutive annotations on that attachment get NONE without checking the disk again.
            if (attachmentKey == openKey) return open ?: ZoteroSortIndex.PageHeights.NONE
            close()
            val file = client.cachedFilePath(attachmentKey)
            if (!file.isFile) {
                // Remembers the missing attachment so that repeats skip the file check.
                openKey = attachmentKey
                return ZoteroSortIndex.PageHeights.NONE
            }
            val document = PdfPageHeights.of(file)
            openKey = attachmentKey
            open = document
            return document
        }

        override fun writer(scope: SortIndexSweep.Scope): SortIndexRepair.Writer = object : SortIndexRepair.Writer {
            override suspend fun patch(key: String, index: String, version: Int) {
                // Sends only the sort-index field together with the known version.
                client.patchItem(key, JSONObject().put("annotationSortIndex", index), version, scope.groupId)
            }

            override suspend fun reread(key: String): SortIndexRepair.Item? = try {
                val item = client.fetchItem(key, scope.groupId)
                SortIndexRepair.Item(item.key, item.version, item.data)
            } catch (_: ZoteroNotFoundException) {
                null
            }
        }

        override fun close() {
            // Close errors are ignored, and both fields are cleared so the next heights call opens
            // the file again.
            open?.let { runCatching { it.close() } }
            open = null
            openKey = null
        }
    }
}
