package com.bradania.zotero.zotero

import com.bradania.zotero.library.LibraryCensus
import java.util.concurrent.CancellationException
import kotlinx.coroutines.async
import kotlinx.coroutines.coroutineScope

// Members used here but declared elsewhere in this class:
//   private fun lib(groupId: String): String
//   companion object
//   fun parseCollectionWithTrash(json: JSONObject): RemoteFolder?
//   class RemoteFolder
class ZoteroClient(private val transport: ZoteroTransport) {

    /**
     * One library census: the top-level item total, notes, attachments, the active
     * and deleted folder counts, and the trashed total.
     *
     * The note, attachment, trash and folder reads are BEST-EFFORT: a failed fetch
     * leaves its field null and the rest stay valid. Those reads run in parallel with
     * the top-level total.
     */
    suspend fun census(groupId: String): LibraryCensus = coroutineScope {
        val lib = lib(groupId)
        val notes = async { bestEffort { noteCount(lib) } }
        val attachments = async { bestEffort { attachmentCount(lib) } }
        val trash = async { bestEffort { trashedCount(lib) } }
        // The folder listing yields both the active and the deleted folder counts.
        val listing = async { bestEffort { topItemsAndFolders(lib) } }
        // This total is not best-effort: if it throws, coroutineScope cancels the four sibling
        // reads and census fails as a whole.
        val total = listingTotal("$lib/items/top")
        // If the folder listing failed, both folder counts below are null together.
        val folders = listing.await()
        LibraryCensus(
            topLevelTotal = total,
            noteCount = notes.await(),
            attachmentCount = attachments.await(),
            collectionTotal = folders?.count { !it.deleted },
            trashCollectionTotal = folders?.count { it.deleted },
            trashedTotal = trash.await(),
        )
    }

    /**
     * Run a best-effort census read: success returns its value, any other exception
     * returns null. A coroutine cancellation must propagate, so it is rethrown.
     */
    private suspend fun <T> bestEffort(read: suspend () -> T): T? = try {
        read()
    } catch (e: CancellationException) {
        // CancellationException is itself an Exception, so without this rethrow the catch below
        // would swallow a cancellation and return null instead of stopping.
        throw e
    } catch (e: Exception) {
        null
    }

    /**
     * The total of a listing endpoint: its `Total-Results` header, fetched with
     * `limit=1`.
     */
    private suspend fun listingTotal(
        path: String,
        query: List<Pair<String, String>> = emptyList(),
    ): Int? = transport.getArray(path, query + listOf("format" to "json", "limit" to "1"))
        .second.totalResults

    /** The library's folder tree WITH each folder's deleted flag, one entry per folder id. */
    suspend fun collectionsWithTrash(groupId: String): List<RemoteFolder> {
        val path = "${lib(groupId)}/collections"
        val items = transport.getAllPages(path).items
        // Entries that fail to parse are dropped. distinctBy keeps the first entry for each id, so
        // a folder seen twice across pages counts once.
        return items.mapNotNull { parseCollectionWithTrash(it) }
            .distinctBy { it.id }
    }

}
