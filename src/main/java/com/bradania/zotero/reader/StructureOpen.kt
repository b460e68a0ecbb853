package com.bradania.zotero.reader

import com.bradania.zotero.reading.StructureMention
import java.util.concurrent.CancellationException

/**
 * The policy behind the structure feature's entry points.
 *
 * Two entry points, one resolution: a DETECTED identifier opens its viewer
 * directly (a PDB entry is looked up first and a known-missing entry is
 * reported as not found); a plain-language SELECTION is resolved to one
 * compound first, and a miss is reported quietly, never as an error.
 */
object StructureOpen {
    /**
     * What opening one entry point resolved to. Opening the page is the
     * caller's effect; this names the outcome the caller acts on.
     */
    sealed interface Outcome {
        /** A page to open (external). */
        data class Open(
            val url: String,
        ) : Outcome

        /** Nothing resolved (quiet, never an error). */
        object NotFound : Outcome
    }

    /**
     * Open a DETECTED identifier's structure. An unconfirmed PDB entry is
     * looked up first when a [lookup] is available: a missing entry yields
     * [Outcome.NotFound], while a failed lookup still opens the page. Other
     * kinds open their viewer directly.
     */
    suspend fun mention(
        lookup: StructureLookup?,
        kind: StructureMention.Kind,
        id: String,
        confirmed: Boolean = false,
    ): Outcome {
        // Only an unconfirmed PDB entry is checked, and only when a lookup exists. A confirmed
        // entry skips the network round trip.
        if (kind == StructureMention.Kind.PDB && !confirmed && lookup != null) {
            val entry =
                try {
                    lookup.entry(id)
                } catch (e: CancellationException) {
                    // Cancellation must propagate. Catching it as an Exception below would turn a
                    // cancelled coroutine into an open.
                    throw e
                } catch (_: Exception) {
                    // A failed lookup cannot prove the entry is missing, so the page still opens.
                    // Only a null result counts as not found.
                    return Outcome.Open(StructureViewerLink.url(kind, id))
                }
            if (entry == null) return Outcome.NotFound
        }
        return Outcome.Open(StructureViewerLink.url(kind, id))
    }

    /**
     * Resolve the user's SELECTION to one page. A selection that is a code
     * opens through [mention]; a plain-language selection is resolved to ONE
     * compound first, and only a hit opens — a miss or a failed lookup stays
     * quiet.
     */
    suspend fun selection(
        lookup: StructureLookup?,
        text: String,
    ): Outcome {
        val trimmed = text.trim()
        // Only the first detected identifier is used. It goes through mention unconfirmed, so a
        // PDB code is still looked up.
        StructureMention.detect(trimmed).firstOrNull()?.let { return mention(lookup, it.kind, it.id) }
        if (lookup == null) return Outcome.NotFound
        val cid =
            try {
                lookup.compound(trimmed)
            } catch (e: CancellationException) {
                throw e
            } catch (_: Exception) {
                return Outcome.NotFound
            }
                ?: return Outcome.NotFound
        return Outcome.Open(StructureViewerLink.pubchem(cid))
    }

    /**
     * Offer a selection ONLY when it could plausibly be a short chemical code
     * or compound name: a single line of [MIN_SELECTION]..[MAX_SELECTION]
     * characters with at most [MAX_SELECTION_WORDS] words.
     */
    fun offersSelection(text: String?): Boolean {
        val trimmed = text?.trim() ?: return false
        // Length is measured after trimming: "Fe" (2 characters) passes, a single letter does not.
        if (trimmed.length !in MIN_SELECTION..MAX_SELECTION) return false
        if (trimmed.any { it == '\n' || it == '\r' }) return false
        // Words are runs split on any whitespace. "sodium chloride solution" counts 3 and passes,
        // while a fourth word fails.
        return trimmed.split(WHITESPACE).count { it.isNotEmpty() } <= MAX_SELECTION_WORDS
    }

    const val MIN_SELECTION = 2
    const val MAX_SELECTION = 60
    const val MAX_SELECTION_WORDS = 3

    private val WHITESPACE = Regex("\\s+")
}
