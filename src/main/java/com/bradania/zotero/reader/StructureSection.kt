package com.bradania.zotero.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reading.StructureMention
import java.util.concurrent.CancellationException
import kotlinx.coroutines.CoroutineScope
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.Job
import kotlinx.coroutines.launch
import kotlinx.coroutines.withContext

/**
 * State and work for the structure feature: loading the list, resolving mentions the user
 * opens, and the one-shot telemetry.
 *
 * Holds nothing from the caller but what is passed in, and reaches it only through the
 * explicit callbacks.
 */
class StructureSection(
    private val scope: CoroutineScope,
    private val lookup: StructureLookup?,
    private val mentions: suspend () -> List<StructureMention>?,
    private val doi: () -> String?,
    private val networkLookup: () -> Boolean,
    private val unlocked: () -> Boolean,
    private val mayOpen: () -> Boolean,
    private val logLookupFailure: (Throwable) -> Unit,
) {
    /** The merged list. Null until it has been built at least once. */
    var rows by mutableStateOf<List<StructureRow>?>(null)
        private set

    /** Whether the deposited-DOI lookup was attempted and failed. */
    var lookupFailed by mutableStateOf(false)
        private set
    private var job: Job? = null
    private var listCounted = false

    /** Build the list if it has not been built yet. A no-op once built or while loading. */
    fun loadIfNeeded() {
        // A mentions() result of null leaves rows null, so a later call tries again.
        if (rows != null) return
        // Keeps a second call from starting a parallel build while one is still running.
        if (job?.isActive == true) return
        job = scope.launch {
            val named = mentions() ?: return@launch
            // The in-text mentions stand on their own, so they are published before the
            // network lookup is so much as started.
            publish(named, emptyList())
            // A blank or missing DOI stops here, after the mentions have been published.
            val doi = doi()?.trim().orEmpty().ifEmpty { return@launch }
            if (!networkLookup() || lookup == null) return@launch
            // The deposited lookup goes over the network, so only an unlocked reader makes it.
            if (!unlocked()) return@launch
            // runCatching would also catch cancellation, so that is rethrown rather than logged or
            // shown as a lookup failure.
            val deposited = runCatching { withContext(Dispatchers.IO) { lookup.deposited(doi) } }
                .onFailure { error ->
                    if (error is CancellationException) throw error
                    logLookupFailure(error)
                    lookupFailed = true
                }
                .getOrNull() ?: return@launch
            // Replaces the mentions-only rows with the merged list.
            publish(named, deposited)
        }
    }

    /**
     * Merge the mentions with the deposited DOIs on Dispatchers.IO, titling them from the
     * lookup's cache, and publish the result as [rows].
     */
    private suspend fun publish(named: List<StructureMention>, deposited: List<String>) {
        rows = withContext(Dispatchers.IO) {
            StructureRows.merge(named, deposited) { key ->
                lookup?.cachedEntry(key)?.title
            }
        }
    }

    /** Counts the list being shown, once per section. */
    fun noteListShown() {
        // Later calls on the same section are no-ops.
        if (listCounted) return
        listCounted = true
        Analytics.featureUsed(Analytics.Feature.STRUCTURE_LIST)
    }

    /**
     * Resolve a tapped mention off the main thread and hand the outcome to [opener] or
     * [notFound]. Does nothing unless [mayOpen] allows it.
     */
    fun open(
        kind: StructureMention.Kind,
        id: String,
        confirmed: Boolean,
        via: Analytics.Via?,
        opener: (String) -> Boolean,
        notFound: () -> Unit,
    ) {
        if (!mayOpen()) return
        scope.launch {
            val outcome = withContext(Dispatchers.IO) {
                StructureOpen.mention(lookup, kind, id, confirmed)
            }
            // Runs back on the scope's dispatcher, so opener and notFound are not called on
            // Dispatchers.IO.
            settle(outcome, via, opener, notFound)
        }
    }

    /**
     * Like open, but resolves free selected text instead of a known mention.
     */
    fun openForSelection(
        text: String,
        via: Analytics.Via?,
        opener: (String) -> Boolean,
        notFound: () -> Unit,
    ) {
        if (!mayOpen()) return
        scope.launch {
            val outcome = withContext(Dispatchers.IO) {
                StructureOpen.selection(lookup, text)
            }
            settle(outcome, via, opener, notFound)
        }
    }

    private fun settle(
        outcome: StructureOpen.Outcome,
        via: Analytics.Via?,
        opener: (String) -> Boolean,
        notFound: () -> Unit,
    ) {
        when (outcome) {
            is StructureOpen.Outcome.Open -> {
                val opened = opener(outcome.url)
                // Only an open that opener reports as successful is counted.
                if (opened) Analytics.featureUsed(Analytics.Feature.STRUCTURE_OPEN, via)
            }
            StructureOpen.Outcome.NotFound -> notFound()
        }
    }
}
