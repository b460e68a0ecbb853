package com.bradania.zotero.translation

/**
 * Per-block sharing with other devices, decided without I/O. Every unit still needs an id to be
 * addressed by, but the key that identifies a shared translation is derived from the SOURCE TEXT
 * through the caller's [keyOf], so devices that segmented a document differently can still match
 * the same words.
 *
 *  * [keyOf] is supplied by the caller; this object supplies the adoption and merge POLICY, never
 *    the key.
 *  * Sources that are themselves masked are adopted only from entries produced by pipeline 6 or
 *    later.
 *  * An entry that [TranslationChecks.rejection] refuses for a unit's text is never adopted.
 */
object TranslationShareAdoption {

    /** One shared translation: target text plus provenance. */
    data class SharedEntry(val text: String, val model: String, val pipeline: Int, val at: String)

    /** A finished local translation's provenance (`null` on entries written before provenance). */
    data class Origin(val model: String, val pipeline: Int, val at: String)

    /**
     * Which units get their text from [byKey], as block id to shared entry. [keyOf] is the caller's
     * text-to-key function; entries not newer than [cutoff] (when given) are skipped.
     */
    fun adoptable(
        byKey: Map<String, SharedEntry>,
        units: List<ReadingTranslationUnit>,
        keyOf: (String) -> String,
        cutoff: String? = null,
    ): Map<String, SharedEntry> {
        /**
         * LinkedHashMap keeps the order of [units], so the result lists blocks in document order.
         */
        val result = LinkedHashMap<String, SharedEntry>()
        for (unit in units) {
            // Units with identical text share one key, so each of them gets the same entry under
            // its own id.
            val entry = byKey[keyOf(unit.text)] ?: continue
            // Plain string comparison, which is chronological for the fixed-width instants from
            // TranslationShareFile.timestamp; an entry stamped exactly at the cutoff is skipped
            // too.
            if (cutoff != null && entry.at <= cutoff) continue
            // Masked sources only from pipeline 6 on.
            if (unit.isMasked && entry.pipeline < 6) continue
            // A non-null rejection means the text fails the checks for this source.
            if (TranslationChecks.rejection(unit.text, entry.text) != null) continue
            // A repeated unit id keeps the entry of its last occurrence.
            result[unit.id] = entry
        }
        return result
    }

    /**
     * The entry to write to the group file; `null` when [existing] already holds this exact text.
     */
    fun entryToPush(
        text: String,
        existing: SharedEntry?,
        origin: Origin?,
        modelID: String,
        at: String,
    ): SharedEntry? {
        // A null [existing] never matches, so a key not yet in the file always yields an entry.
        if (existing?.text == text) return null
        // An empty origin time counts as unknown, so the given time is written instead.
        return SharedEntry(
            text = text,
            // Provenance from the origin when known, otherwise this device's model, the current
            // pipeline and the given time.
            model = origin?.model ?: modelID,
            pipeline = origin?.pipeline ?: 6,
            at = origin?.at?.ifEmpty { null } ?: at,
        )
    }

    /**
     * The keys to ask other devices for: those of units not finished locally, minus the keys that
     * would be adopted from [byKey] and the keys already in [pushedKeys]; sorted for a stable file.
     */
    fun wants(
        byKey: Map<String, SharedEntry>,
        units: List<ReadingTranslationUnit>,
        finished: Map<String, String>,
        pushedKeys: Set<String>,
        keyOf: (String) -> String,
        cutoff: String? = null,
    ): List<String> {
        // For a repeated id, the key of the last unit wins.
        val keyById = units.associate { it.id to keyOf(it.text) }
        // Adoption is keyed by block id, so the ids are mapped back to keys to compare with what
        // is wanted.
        val adoptedKeys = adoptable(byKey, units, keyOf, cutoff).keys.mapNotNullTo(HashSet()) { keyById[it] }
        val skip = adoptedKeys + pushedKeys
        // For example, with units a and b where b is finished and a's key is adoptable, the result
        // is empty.
        return units
            .filter { finished[it.id] == null }
            .mapNotNull { keyById[it.id] }
            .filter { it !in skip }
            .sorted()
    }
}
