package com.bradania.zotero.sync

import android.content.Context
import android.net.Uri
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.rename.PaperRenameApp
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.zotero.ZoteroClient
import java.io.File
import java.util.UUID
import kotlinx.coroutines.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.NonCancellable
import kotlinx.coroutines.withContext

/**
 * Scans the watched folder for new PDFs, optionally renames them, and
 * imports them into the library when the folder mode allows it.
 */
class WatchedFolderImporter(
    private val context: Context,
    private val client: ZoteroClient,
) {
    private val store = WatchedFolderStore(context)

    class ImportResult(val imported: List<PdfAddPipeline.Added>, val failures: Int)

    /**
     * Scan and import. [onImporting] reports each file's name as its upload
     * begins.
     */
    suspend fun importNew(onImporting: (String) -> Unit): ImportResult {
        val empty = ImportResult(emptyList(), 0)

        val mode = AppPrefs.watchFolderMode
        // Without the entitlement the folder is left alone: no scan, no
        // rename, no import.
        if (!BillingStore.entitlements.isUnlocked) return empty
        // The folder's grant may have been revoked since it was saved.
        val uri = store.treeUri ?: return empty
        if (!WatchedFolderSaf.hasGrant(context, uri)) return empty

        val renamer = WatchedFolderRenamer(context)

        // One listing per pass, shared by the scan and the renames.
        val listing = withContext(Dispatchers.IO) { WatchedFolderSaf.list(context, uri) }

        val outcome = withContext(Dispatchers.IO) { renamer.scanListing(listing) }

        store.applyScan(outcome)
        PaperRenameApp.diagnostics(context).recordScanSkips(outcome.skipped)

        // Renamed candidates replace the fresh ones, in the same order.
        val toImport = if (mode.renames) {
            renamer.rename(outcome.fresh, listing.names)
        } else {
            outcome.fresh
        }

        // Pairs each import candidate with its scanned original by position, so it relies on
        // rename keeping the order. zip stops at the shorter list.
        fun countRenamed(): Int = toImport.zip(outcome.fresh).count { (p, a) -> p.name != a.name }

        // The entitlement is checked again after the scan and renames. If it no longer holds,
        // nothing is uploaded and the pass falls through to the scan-only report below.
        if (mode.imports && BillingStore.entitlements.isUnlocked) {
            val imported = ArrayList<PdfAddPipeline.Added>()
            var failures = 0
            for (candidate in toImport) {
                onImporting(candidate.name)
                runCatching { upload(candidate) }
                    .onSuccess {
                        imported += it
                        // Only successful uploads are marked processed. A failure only raises the
                        // count.
                        store.markProcessed(candidate.fingerprint)
                    }
                    .onFailure {
                        if (it is CancellationException) throw it
                        failures++
                    }
            }
            // A pass that found no fresh files sends no analytics event.
            if (outcome.fresh.isNotEmpty()) {
                Analytics.watchFolderScanned(
                    found = outcome.fresh.size,
                    added = imported.size,
                    renamed = countRenamed(),
                    failed = failures,
                    mode = mode.rawValue,
                )
            }
            return ImportResult(imported, failures)
        }

        // Imports are off: only the scan (and any renames) are reported.
        if (outcome.fresh.isNotEmpty()) {
            Analytics.watchFolderScanned(
                found = outcome.fresh.size,
                added = 0,
                renamed = countRenamed(),
                failed = 0,
                mode = mode.rawValue,
            )
        }
        // Callers get no imports and zero failures even when files were renamed.
        return empty
    }

    /**
     * Stages a copy of the document and adds it through [PdfAddPipeline];
     * the staged copy is deleted if staging fails.
     */
    private suspend fun upload(candidate: WatchedFolderScan.Found): PdfAddPipeline.Added {
        val uri = candidate.entry.handle as? Uri
            ?: throw IllegalStateException("no document: ${candidate.name}")
        // A random name keeps separate staged copies from colliding in the shared staging
        // directory.
        val staged = File(PdfAddPipeline.stagingDir(context), "${UUID.randomUUID()}.pdf")
        try {
            withContext(Dispatchers.IO) {
                staged.parentFile?.mkdirs()
                // Copy the document into a regular file.
                context.contentResolver.openInputStream(uri)?.use { input ->
                    staged.outputStream().use { input.copyTo(it) }
                } ?: throw IllegalStateException("unreadable: ${candidate.name}")
            }
            // A copy that produced zero bytes counts as a failure, so its staged file is deleted
            // too.
            if (staged.length() <= 0L) {
                throw IllegalStateException("empty file: ${candidate.name}")
            }
        } catch (e: Exception) {
            // CancellationException is also an Exception, so a cancelled copy lands here too.
            // NonCancellable lets the delete still run in a cancelled coroutine before the
            // exception is rethrown.
            withContext(NonCancellable + Dispatchers.IO) { staged.delete() }
            throw e
        }
        val added = PdfAddPipeline.run(
            client = client,
            context = context,
            staged = staged,
            filename = candidate.name,
            groupId = null,
            workId = null,
            via = Analytics.AddVia.WATCH_FOLDER,
            sourceMtimeMs = candidate.entry.lastModified,
        )
        PendingAddStore(context, client.userId).clear(added.item.id)
        return added
    }
}
