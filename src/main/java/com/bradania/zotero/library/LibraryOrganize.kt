package com.bradania.zotero.library

import android.content.Context
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.R
import com.bradania.zotero.zotero.ZoteroClient
import kotlinx.coroutines.launch

/**
 * Reading-state toggles (locally persisted) plus Zotero collection management.
 *
 * Star / read are local-only, so they make no remote request and cannot fail
 * remotely.  Trash and collection membership are Zotero-backed: they apply
 * locally only on success.
 */
class LibraryOrganize internal constructor(private val model: LibraryModel) {
    private val appContext: Context get() = model.appContext
    private val client get() = model.client

    /** Documents the collection picker is open for, or null when it is closed. */
    var collectionPickerFor by mutableStateOf<List<com.bradania.zotero.zotero.ZoteroClient.RemoteDocument>?>(null)

    /** Star or un-star — local-only, no remote request, so it cannot fail. */
    fun toggleStar(doc: com.bradania.zotero.zotero.ZoteroClient.RemoteDocument) {
        // The new value is the inverse of the current one, so repeated taps alternate between
        // starred and not starred.
        val starred = !model.isStarred(doc)
        ReadingStateStore.setStarred(doc.id, starred)
        model.noteStarred(doc.id, starred)
    }

    fun setRead(doc: com.bradania.zotero.zotero.ZoteroClient.RemoteDocument, value: Boolean) {
        ReadingStateStore.setRead(doc.id, value)
        model.noteReadingStateChanged()
    }

    /** Restore a trashed document.  On success [LibraryModel.applyLocallyRestored] drops it
     *  from the trash view; on failure it stays put and the error is reported. */
    fun restoreFromTrash(doc: com.bradania.zotero.zotero.ZoteroClient.RemoteDocument) {
        // The group is read before launching, so the request targets the group that was current
        // when this was called.
        val group = model.groupId
        model.scope.launch {
            val result = runCatching { client.restoreFromTrash(doc.id, group) }
            // The local state and catalog change only when the remote restore succeeds; on failure
            // nothing local changes.
            if (result.isSuccess) {
                model.applyLocallyRestored(doc)
                model.persistCatalog()
            }
            result.onFailure { model.report(R.string.library_trash_restore_failed, it) }
        }
    }

    // ---- Bulk restore / trash (Zotero-backed, multi-select) ----

    /** Restore every selected document from the trash (one Zotero write each). */
    fun restoreSelected() {
        val docs = model.selectedDocumentList
        // Restoring applies only in the trash view; elsewhere this returns without doing anything.
        if (docs.isEmpty() || model.view != LibraryView.TRASH) return
        val group = model.groupId
        runBulk(
            docs = docs,
            request = { doc -> client.restoreFromTrash(doc.id, group) },
            applyLocal = model::applyLocallyRestored,
            done = appContext.getString(R.string.library_trash_restored, docs.size),
            failed = R.string.library_trash_restore_failed,
        )
    }

    /** Move every selected (non-trashed) document to the trash (one Zotero write each). */
    fun trashSelected() {
        val docs = model.selectedDocumentList
        // Trashing is refused from inside the trash view, so already-trashed documents are never
        // trashed again.
        if (docs.isEmpty() || model.view == LibraryView.TRASH) return
        val group = model.groupId
        runBulk(
            docs = docs,
            request = { doc -> client.moveToTrash(doc.id, group) },
            applyLocal = model::applyLocallyTrashed,
            done = appContext.getString(R.string.library_trash_moved, docs.size),
            failed = R.string.library_trash_move_failed,
        )
    }

    // ---------- Collections ----------

    /** Create a new top-level Zotero collection. */
    fun createCollection(name: String) {
        val trimmed = name.trim()
        // A blank or whitespace-only name sends no request.
        if (trimmed.isEmpty()) return
        val group = model.groupId
        model.scope.launch {
            // A null parent makes the new collection top-level.
            runCatching { client.createFolder(trimmed, null, group) }
                .onSuccess { folder ->
                    model.applyLocallyCreated(folder)
                    model.persistCatalog()
                    model.status = appContext.getString(R.string.library_collection_created, folder.name)
                }
                .onFailure { model.report(R.string.library_collection_create_failed, it) }
        }
    }

    /** Add [docs] to [folder] (one Zotero write each). */
    fun addToCollection(
        docs: List<com.bradania.zotero.zotero.ZoteroClient.RemoteDocument>,
        folder: com.bradania.zotero.zotero.ZoteroClient.RemoteFolder,
    ) {
        if (docs.isEmpty()) return
        val group = model.groupId
        runBulk(
            docs = docs,
            request = { doc -> client.addDocumentToFolder(folder.id, doc.id, group) },
            applyLocal = { doc -> model.applyLocallyAdded(doc.id, folder.id) },
            done = appContext.getString(R.string.library_collection_added, docs.size, folder.name),
            failed = R.string.library_collection_add_failed,
        )
    }

    /** Remove [docs] from the currently open collection (one Zotero write each). */
    fun removeFromCurrentCollection(docs: List<com.bradania.zotero.zotero.ZoteroClient.RemoteDocument>) {
        // With no open collection, or an empty list, no request is sent.
        val folder = model.selectedFolder ?: return
        if (docs.isEmpty()) return
        val group = model.groupId
        runBulk(
            docs = docs,
            request = { doc -> client.removeDocumentFromFolder(folder.id, doc.id, group) },
            applyLocal = { doc -> model.applyLocallyRemoved(doc.id, folder.id) },
            done = appContext.getString(R.string.library_collection_removed, docs.size, folder.name),
            failed = R.string.library_collection_remove_failed,
        )
    }

    /**
     * Run a per-document remote [request] over [docs], applying [applyLocal] for each
     * success, then summarise the outcome.  Each request is wrapped in [runCatching]
     * so one failure doesn't abort the whole batch.
     */
    private fun runBulk(
        docs: List<com.bradania.zotero.zotero.ZoteroClient.RemoteDocument>,
        request: suspend (com.bradania.zotero.zotero.ZoteroClient.RemoteDocument) -> Unit,
        applyLocal: (com.bradania.zotero.zotero.ZoteroClient.RemoteDocument) -> Unit,
        done: String,
        failed: Int,
    ) {
        // The selection is cleared right away, before any request finishes.
        model.clearSelection()
        model.scope.launch {
            var failures = 0
            // Requests run one at a time, in list order.
            docs.forEach { doc ->
                val result = runCatching { request(doc) }
                // A failed document is neither applied locally nor allowed to stop the rest of the
                // batch.
                if (result.isSuccess) applyLocal(doc) else failures++
            }
            // The catalog is persisted once per batch, even when every request failed.
            model.persistCatalog()
            // The failure message carries only the failure count; with 5 documents and 2 failures
            // it reports 2.
            model.status = if (failures > 0) appContext.getString(failed, failures.toString()) else done
        }
    }
}
