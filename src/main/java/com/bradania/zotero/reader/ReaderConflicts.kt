package com.bradania.zotero.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.zotero.ZoteroSyncContext
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.launch
import org.json.JSONArray
import org.json.JSONObject

/**
 * Conflict-resolution state for the reader: the deduped conflict-row list, the
 * merge sheet, and the resolve actions. The remote children are fetched when the
 * sheet opens, or on resolve when they are not held yet. UI state lives in
 * [sheetOpen] / [remotes] (read directly by the sheet).
 */
class ReaderConflicts(
    private val scope: CoroutineScope,
    val annotations: AnnotationDocModel,
    private val syncContext: ZoteroSyncContext?,
    /** Runs the given block as one grouped edit. */
    private val grouped: suspend (suspend () -> Unit) -> Unit,
    /** Host's post-edit hook. */
    private val afterEdit: suspend () -> Unit,
) {
    var sheetOpen by mutableStateOf(false)
        private set
    /** `{key →` [RemoteAnnotationSnapshot]` }` from the last sheet fetch, or null before first fetch. */
    internal var remotes: Map<String, RemoteAnnotationSnapshot>? by mutableStateOf(null)
        private set

    /** Held so a resolve doesn't refetch when the user opened the sheet's preview already. */
    private var remotesJson: String? = null

    /**
     * The deduped conflict rows to render as cards — one entry per conflicting
     * annotation key, at its lowest page. Derived straight from the doc-model.
     */
    val rows: List<StoredHighlight>
        get() = annotations.highlights
            .filter { it.conflictKind != null }
            .groupBy { it.id }
            .values
            .map { group -> group.minBy { it.pageIndex } }
            .sortedBy { it.pageIndex }

    fun openSheet() {
        sheetOpen = true
        // Clear the last fetch so stale remote data is neither shown nor used by a resolve while
        // the new fetch runs.
        remotes = null
        remotesJson = null
        scope.launch {
            // On a failed fetch remotes stays null.
            val json = fetchRemoteAnnotationsJson() ?: return@launch
            // A sheet closed while the fetch ran does not take the result.
            if (sheetOpen) adoptRemotes(json)
        }
    }

    fun closeSheet() {
        sheetOpen = false
        remotes = null
        remotesJson = null
    }

    /** Adopt freshly-fetched remote-children [json] for the sheet preview + any resolve. */
    private fun adoptRemotes(json: String) {
        remotesJson = json
        remotes = ConflictResolution.parseRemotes(json)
    }

    /**
     * Resolve every open conflict at once, as one batch.
     */
    fun resolveAll(keepLocal: Boolean) {
        resolve(rows.map { it.id }, keepLocal)
    }

    /**
     * Resolve the open conflicts for [ids] by taking one side (`keepLocal = true`
     * keeps the local edit, `false` takes Zotero's). Conflicts that need the remote
     * children are skipped when those can't be fetched.
     *
     * The whole batch runs inside one [grouped] call, followed by one post-edit
     * hook call.
     */
    fun resolve(ids: List<String>, keepLocal: Boolean) {
        // Duplicate ids resolve once; ids with no highlight or no open conflict are dropped.
        val targets = ids.distinct().mapNotNull { id ->
            val kind = annotations.highlights.firstOrNull { it.id == id }?.conflictKind
                ?: return@mapNotNull null
            id to kind
        }
        // Nothing to resolve means no fetch, no grouped edit and no post-edit hook.
        if (targets.isEmpty()) return
        scope.launch {
            // Fetch the remote children unless they are already held.
            val json = remotesJson ?: fetchRemoteAnnotationsJson()?.also {
                // Only a sheet that is open takes the fetched children into its state; otherwise
                // they serve this batch alone and remotesJson stays null.
                if (sheetOpen) adoptRemotes(it)
            }
            // With no remote JSON, only conflicts whose chosen side needs no remote data go ahead;
            // the rest stay open.
            val resolvable = targets.filter { json != null || !ConflictResolution.needsRemote(it.second, keepLocal) }
            if (resolvable.isEmpty()) return@launch
            grouped {
                for ((id, _) in resolvable) {
                    // "[]" is passed only when json is null, which the filter above allows only
                    // for kinds that don't need the remote children.
                    annotations.resolveConflict(id, keepLocal, json ?: "[]")
                }
            }
            afterEdit()
        }
    }

    /**
     * Fetches the active attachment's annotation children in the reader group and
     * decodes them through the core for [ConflictResolution].
     * Null when there's no sync context or the fetch fails.
     */
    private suspend fun fetchRemoteAnnotationsJson(): String? {
        return try {
            val ctx = syncContext ?: return null
            val children = ctx.client.childItems(ctx.attachmentKey, "annotation", ctx.groupId)
            val array = JSONArray()
            for (child in children) {
                array.put(JSONObject().put("key", child.key).put("version", child.version).put("data", child.data))
            }
            BradaniaCore.zoteroAnnotationsDecode(array.toString().toByteArray(Charsets.UTF_8))
                .toString(Charsets.UTF_8)
        } catch (e: CancellationException) {
            // Coroutine cancellation must propagate; without this rethrow the Throwable catch
            // below would swallow it and the fetch would just look failed.
            throw e
        } catch (e: Throwable) {
            null
        }
    }
}
