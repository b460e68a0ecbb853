package com.bradania.zotero.help

/** Ablage für gesehene Hinweise und den Gesamtschalter. */
interface HintStore {
    /** Gesamtschalter: schaltet alle Hinweise ab. */
    var disabled: Boolean
    /**
     * Keys come from HintId.key and stay in seen until clearSeen.
     */
    fun markSeen(key: String)
    fun clearSeen()
    val seen: Set<String>
}
