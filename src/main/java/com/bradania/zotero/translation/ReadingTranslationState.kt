package com.bradania.zotero.translation

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateMapOf
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import kotlin.ranges.IntRange

/**
 * Translations for the rows of the reading screen.
 *
 *  - a translation must not survive the text under it changing;
 *  - a row can be asked for before there is anything to show ([unitFor]).
 */
class ReadingTranslationState {
    /**
     * Each translation is keyed by unit id and kept together with its source text in sources.
     */
    private val translations = mutableStateMapOf<String, String>()

    /**
     * This is the unit text each translation was made against, and setBlocks compares it with the
     * new text.
     */
    private val sources = mutableStateMapOf<String, String>()

    /** Where each row's translation came from, if known. */
    private val origins = mutableStateMapOf<String, TranslationShareAdoption.Origin>()

    /** Set for rows ended early. */
    private val stops = mutableStateMapOf<String, String>()

    /** Rows made by the system rather than asked for; kept out of [snapshotForShare]. */
    private val systemMade = mutableStateMapOf<String, Boolean>()

    /** Paragraphs we were refused (or failed at), with the source they failed against. */
    private val failures = mutableStateMapOf<String, Failure>()

    /** Units with a translation in flight. */
    private val running = mutableStateMapOf<String, Boolean>()

    /** Last block id of each unit, mapped to that unit's id. */
    private var rowAfter by mutableStateOf<Map<String, String>>(emptyMap())

    var units by mutableStateOf<List<ReadingTranslationUnit>>(emptyList())
        private set

    /** The share last fetched from the group library for this paper, if any. */
    var share by mutableStateOf<Share?>(null)
        private set

    /** Why the last share fetch failed; cleared by the next share. */
    var shareFetchFailure by mutableStateOf<Throwable?>(null)
        private set

    /** Keeps a fetched share: the merged group file (null when there is none) and the copy it belongs to. */
    fun setShare(bytes: ByteArray?, sha1: String?, complete: Boolean) {
        share = Share(bytes, sha1, complete)
        shareFetchFailure = null
    }

    @JvmName("noteShareFetchFailure")
    fun setShareFetchFailure(error: Throwable) {
        shareFetchFailure = error
    }

    /** Whether translation rows are shown on this screen. Not persisted. */
    var enabled by mutableStateOf(false)

    /**
     * Installs a block set: recomputes the units and drops translations, failures and flights that no longer match them.
     */
    fun setBlocks(items: List<TranslationSourceBlock>) {
        val new = ReadingTranslationUnits.units(items)
        units = new
        // A unit with no blocks gets no row. If two units end at the same block id, the later one
        // wins in toMap.
        rowAfter = new.mapNotNull { unit -> unit.blockIDs.lastOrNull()?.let { it to unit.id } }.toMap()

        // Keep a translation only while its unit still has the same source text.
        val byId = new.associateBy { it.id }
        // The keys are copied because forget removes entries from the same map while it is being
        // walked.
        for (id in translations.keys.toList()) {
            val unit = byId[id]
            // A unit that is gone or whose text changed loses its translation with its origin,
            // stop and system-made flag, so none of them outlives the text.
            if (unit == null || sources[id] != unit.text) forget(id)
        }
        // A failure only stands for the source it was made against.
        for ((id, failure) in failures.toMap()) if (byId[id]?.text != failure.source) failures.remove(id)

        // Flights are matched by id alone: one for a unit whose text changed keeps running, and
        // put later discards its result through isLive.
        running.keys.retainAll(byId.keys)
    }

    /**
     * The row to draw under [blockId], if it is the last block of a unit that has a translation, a flight or a failure.
     */
    fun rowUnder(blockId: String): Row? {
        val unitID = rowAfter[blockId] ?: return null   // not the last block of any unit

        val text = translations[unitID]
        val busy = running[unitID] == true
        if (text == null && !busy) {
            // A failure row is drawn only when there is neither text nor a flight, so a retry in
            // progress hides the failure.
            return if (failures.containsKey(unitID)) Row(unitID, null, busy = false, failed = true) else null
        }
        return Row(unitID, text, busy)
    }

    /** The unit that ends at [blockId], so a translation can be asked for before there is a row. */
    fun unitFor(blockId: String): ReadingTranslationUnit? {
        val id = rowAfter[blockId] ?: return null
        return units.firstOrNull { it.id == id }
    }

    /** The units with any block on screen, as the range from the first to the last of them. */
    fun visibleUnits(blockIds: Collection<String>): IntRange {
        if (blockIds.isEmpty() || units.isEmpty()) return IntRange.EMPTY

        val visible = blockIds.toHashSet()
        var first = -1
        var last = -1
        units.forEachIndexed { i, unit ->
            if (unit.blockIDs.any { it in visible }) {
                if (first < 0) first = i
                last = i
            }
        }
        // For example, with visible blocks in units 1 and 3, the result is 1..3, which includes
        // unit 2 even if none of its blocks are visible.
        return if (first < 0) IntRange.EMPTY else first..last
    }

    /**
     * The unit's text is not checked here. Liveness is checked only when the result arrives.
     */
    fun begin(unit: ReadingTranslationUnit) {
        running[unit.id] = true
    }

    /** Whether [unit] is still among the current units with the same text; a result for text that has since changed must not be kept. */
    private fun isLive(unit: ReadingTranslationUnit): Boolean =
        units.any { it.id == unit.id && it.text == unit.text }

    /** Writes everything attached to one row together and clears its failure. */
    private fun settle(unit: ReadingTranslationUnit, text: String, origin: TranslationShareAdoption.Origin?, stoppedBy: String?, systemMade: Boolean = false) {
        translations[unit.id] = text
        sources[unit.id] = unit.text
        // A missing origin or stop removes the old one rather than keeping it, so nothing from an
        // earlier result carries over.
        if (origin != null) origins[unit.id] = origin else origins.remove(unit.id)
        if (stoppedBy != null) stops[unit.id] = stoppedBy else stops.remove(unit.id)
        // Leaving out the flag clears it, so a row written again as asked-for stops being
        // system-made and becomes shareable.
        if (systemMade) this.systemMade[unit.id] = true else this.systemMade.remove(unit.id)
        failures.remove(unit.id)
    }

    private fun forget(id: String) {
        translations.remove(id); sources.remove(id); origins.remove(id); stops.remove(id); systemMade.remove(id)
    }

    /**
     * Stores a result for [unit] if it is still live, and ends its flight either way.
     */
    fun put(unit: ReadingTranslationUnit, text: String, stoppedBy: String? = null, origin: TranslationShareAdoption.Origin? = null, systemMade: Boolean = false) {
        // A result for text that has changed since the request is dropped, but the flight is still
        // ended, so the row stops showing as busy.
        if (isLive(unit)) settle(unit, text, origin, stoppedBy, systemMade)
        running.remove(unit.id)
    }

    /** Whether [unit]'s row was made by the system rather than asked for. */
    fun isSystemMade(unit: ReadingTranslationUnit): Boolean = systemMade[unit.id] == true

    /** The flight ended with no answer and no failure either. */
    fun abandon(unit: ReadingTranslationUnit) {
        running.remove(unit.id)
    }

    /** Records a failure (or refusal) against [unit]'s current source, unless it already has a translation or is no longer live. */
    fun failed(unit: ReadingTranslationUnit, refused: Boolean = false, context: String? = null) {
        running.remove(unit.id)
        // An existing translation wins over a later failure, so a retry that fails does not mark a
        // translated row as failed.
        if (!translations.containsKey(unit.id) && isLive(unit)) failures[unit.id] = Failure(unit.text, refused, context)
    }

    /** Whether [unit] has a translation. */
    fun has(unit: ReadingTranslationUnit): Boolean = translations.containsKey(unit.id)

    /** Whether [unit] has a translation, or a failure against its current source. */
    fun isSettled(unit: ReadingTranslationUnit): Boolean = translations.containsKey(unit.id) || failures[unit.id]?.source == unit.text

    /** Whether [unit] failed against its current source. */
    fun isFailed(unit: ReadingTranslationUnit): Boolean = failures[unit.id]?.source == unit.text

    /** Drops refusals recorded under a context other than [context], so they can be asked again; refusals without a context are kept.
     *  Returns how many were dropped. */
    fun takeUpRefusalsNotMadeUnder(context: String): Int {
        var n = 0
        // Refusals without a context are never dropped here. Plain failures are never dropped here
        // either.
        for ((id, f) in failures.toMap()) if (f.refused && f.context != null && f.context != context) { failures.remove(id); n++ }
        return n
    }

    /** Adopts shared translations for the current units. A row we already have is only replaced when it is system-made; with [keys], an entry
     *  is taken only if [keyOf] of the unit's text matches its key. Returns how many were adopted. */
    fun adoptShared(texts: Map<String, String>, entryOrigins: Map<String, TranslationShareAdoption.Origin> = emptyMap(),
                    keys: Map<String, String>? = null, keyOf: ((String) -> String)? = null): Int {
        var n = 0
        val byId = units.associateBy { it.id }
        for ((id, text) in texts) {
            val unit = byId[id] ?: continue
            // Adopted rows are stored as not system-made, so a shared row replaces a system-made
            // one only once.
            if (id in translations && systemMade[id] != true) continue
            // When keys are given but keyOf is not, no entry is adopted.
            if (keys != null) if (keys[id] == null || keyOf == null || keyOf(unit.text) != keys[id]) continue
            settle(unit, text, entryOrigins[id], stoppedBy = null); n++
        }
        return n
    }

    /** Clears every translation, failure and flight; the units are left as they are. */
    fun clear() {
        translations.clear(); sources.clear(); origins.clear(); stops.clear(); systemMade.clear(); failures.clear(); running.clear()
    }

    /** What to write down: translations with their sources, origins and stops, the refusals still standing with their sources and contexts,
     *  and the ids of system-made rows. */
    data class Stored(
        val texts: Map<String, String>,
        val sources: Map<String, String>,
        val origins: Map<String, TranslationShareAdoption.Origin>,
        val stops: Map<String, String>,
        val refused: Map<String, String>,
        val refusedWith: Map<String, String>,
        /** Ids of system-made rows. */
        val systemMade: Set<String> = emptySet()
    )

    /** Reads back a stored record. A translation is taken only for a current unit with no translation yet, a non-empty text and a matching
     *  source hash; a refusal only for a current unit with no translation and a matching source hash. */
    fun restore(texts: Map<String, String>, sourceHashes: Map<String, String>, sourceOf: (String) -> String,
                entryOrigins: Map<String, TranslationShareAdoption.Origin> = emptyMap(), entryStops: Map<String, String> = emptyMap(),
                refusals: Map<String, String> = emptyMap(), refusalContexts: Map<String, String> = emptyMap(),
                systemMade: Boolean = false
    ) {
        val byId = units.associateBy { it.id }
        for ((id, text) in texts) {
            val unit = byId[id] ?: continue
            // Empty texts are skipped, and the stored hash must equal sourceOf of the unit's
            // current text.
            if (id in translations || text.isEmpty() || sourceHashes[id] != sourceOf(unit.text)) continue
            settle(unit, text, entryOrigins[id], entryStops[id], systemMade)
        }

        for ((id, hash) in refusals) {
            val unit = byId[id] ?: continue
            if (id in translations || hash != sourceOf(unit.text)) continue
            // The refusal is recorded against the current text, so isFailed and isSettled match it
            // straight away.
            failures[id] = Failure(unit.text, refused = true, context = refusalContexts[id])
        }
    }

    fun snapshotForStore(): Stored {
        val texts = translations.toMap()
        // Refusals still standing: not yet answered by a translation.
        val refused = failures.toMap().filter { it.value.refused && it.key !in texts }
        return Stored(texts, sources.filterKeys { it in texts }, origins.filterKeys { it in texts }, stops.filterKeys { it in texts },
            refused.mapValues { it.value.source }, refused.filterValues { it.context != null }.mapValues { it.value.context!! },
            systemMade = systemMade.keys.filterTo(HashSet()) { it in texts }
        )
    }

    /** What to share: translations that are not system-made. */
    fun snapshotForShare(): Map<String, String> = translations.filter { systemMade[it.key] != true }

    fun originsForShare(): Map<String, TranslationShareAdoption.Origin> = origins.toMap()

    /** Ids of translated rows that were stopped early. */
    fun cutForShare(): Set<String> = stops.keys.filterTo(HashSet()) { translations.containsKey(it) }

    /** A fetched share; [complete] when it holds the whole group file rather than a part. */
    class Share(val bytes: ByteArray?, val contentSha1: String?, val complete: Boolean)

    data class Failure(val source: String, val refused: Boolean, val context: String?)
    data class Row(val unitID: String, val text: String?, val busy: Boolean, val failed: Boolean = false)
}
