/*
 * Holds hint state in memory only; seen keys keep first-marked order and repeated marks add
 * nothing.
 */
package com.bradania.zotero.help

/**
 * An in-memory [HintStore].
 */
class MemoryHintStore(seen: Set<String> = emptySet(), disabled: Boolean = false) : HintStore {
    private val _seen = LinkedHashSet<String>(seen)
    /**
     * Returns the backing set itself, so readers see later changes.
     */
    override val seen: Set<String> get() = _seen
    override var disabled: Boolean = disabled

    override fun markSeen(key: String) { _seen.add(key) }
    override fun clearSeen() { _seen.clear() }
}
