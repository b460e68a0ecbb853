package com.bradania.zotero.sync

import android.content.Context
import android.net.Uri
import android.provider.DocumentsContract
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.rename.PaperFilenameSanitizer
import com.bradania.zotero.rename.PaperRenameApp
import com.bradania.zotero.rename.PdfiumPaperReader
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/**
 * Relabels the papers that landed in the granted watched folder. A no-op unless a folder is
 * granted.
 */
class WatchedFolderRenamer(private val context: Context) {
    private val store = WatchedFolderStore(context)

    /** Scan + rename any newly-arrived papers. */
    suspend fun renameNew(): Int {
        val treeUri = store.treeUri ?: return 0
        if (!WatchedFolderSaf.hasGrant(context, treeUri)) return 0
        val listing = withContext(Dispatchers.IO) { WatchedFolderSaf.list(context, treeUri) }
        val outcome = withContext(Dispatchers.IO) { scanListing(listing) }
        store.applyScan(outcome)
        PaperRenameApp.diagnostics(context).recordScanSkips(outcome.skipped)
        val renamed = rename(outcome.fresh, listing.names)
        // Counting by zip relies on rename returning exactly one entry per fresh paper, in the
        // same order.
        val count = renamed.zip(outcome.fresh).count { (after, before) -> after.name != before.name }

        // Only the fresh and renamed counts are reported here; the other tallies are 0.
        if (outcome.fresh.isNotEmpty()) {
            Analytics.watchFolderScanned(outcome.fresh.size, 0, count, 0, AppPrefs.watchFolderMode.rawValue)
        }
        return count
    }

    /**
     * Scans the listing against the store's processed state, hashing and PDF-sniffing entries
     * through the folder's SAF access.
     */
    internal fun scanListing(listing: WatchedFolderSaf.Listing): WatchedFolderScan.Outcome =
        WatchedFolderScan.scan(
            entries = listing.entries,
            state = store.processedState(),
            sha1 = { entry -> WatchedFolderSaf.sha1(context, entry) },
            looksLikePdf = { entry -> WatchedFolderSaf.looksLikePdf(context, entry) },
        )

    /**
     * Rename `found` in place, returning the (possibly re-labelled) batch. An entry whose PDF
     * yields no usable metadata — or whose rename fails — is returned unchanged; the store only
     * remembers a rename that actually landed.
     */
    suspend fun rename(
        found: List<WatchedFolderScan.Found>,
        existingNames: Set<String>,
    ): List<WatchedFolderScan.Found> {
        if (found.isEmpty()) return found
        val service = PaperRenameApp.service(context)
        val diagnostics = PaperRenameApp.diagnostics(context)
        // Copy so the caller's set is never mutated.
        val taken = existingNames.toMutableSet()
        val resolver = context.contentResolver

        val result = ArrayList<WatchedFolderScan.Found>(found.size)
        for (paper in found) {
            // Entries without a Uri handle pass through unchanged, which keeps the output aligned
            // with the input.
            val uri = paper.entry.handle as? Uri ?: run { result += paper; continue }
            val outcome = withContext(Dispatchers.IO) {
                runCatching {
                    resolver.openFileDescriptor(uri, "r")?.use { fd ->
                        PdfiumPaperReader.outcome(fd, paper.name, service)
                    }
                }.getOrNull()
            }
            val newName = outcome?.filename
            if (outcome == null || newName == null || outcome.unchanged) { result += paper; continue }

            // The paper's own current name is not treated as taken, so it can keep that name. Any
            // other name already in the folder or claimed earlier in this batch gets
            // disambiguated.
            val generated = PaperFilenameSanitizer.disambiguate(newName) { it != paper.name && it in taken }
            val moved = withContext(Dispatchers.IO) {
                // renameDocument hands back the renamed document's URI.
                runCatching { DocumentsContract.renameDocument(resolver, uri, generated) }
                    .getOrElse { diagnostics.recordMoveFailure(it); null }
            }
            // The failure was already recorded, and the store is left untouched so only renames
            // that landed are remembered.
            if (moved == null) { result += paper; continue }
            // Free the old name and claim the new one so later papers in this batch cannot collide
            // with it.
            taken.remove(paper.name); taken.add(generated)
            store.noteRenamed(paper.name, paper.fingerprint)
            result += WatchedFolderScan.Found(
                entry = WatchedFolderScan.Entry(generated, paper.entry.size, paper.entry.lastModified, true, moved),
                fingerprint = paper.fingerprint,
            )
        }
        return result
    }
}
