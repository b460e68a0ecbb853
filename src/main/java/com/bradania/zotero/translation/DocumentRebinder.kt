package com.bradania.zotero.translation

/**
 * Asks the reading sessions bound to a document to apply what has changed under them, such as a
 * share fetched from the group library after the session was bound.
 */
object DocumentRebinder {
    private val appliers = HashMap<String, MutableSet<() -> Unit>>()

    /** Registers [apply] for [documentKey] until [forget] is called with the same pair. */
    @Synchronized
    fun register(documentKey: String, apply: () -> Unit) {
        appliers.getOrPut(documentKey) { LinkedHashSet() } += apply
    }

    @Synchronized
    fun forget(documentKey: String, apply: () -> Unit) {
        appliers[documentKey]?.let { if (it.remove(apply) && it.isEmpty()) appliers.remove(documentKey) }
    }

    /** Runs every applier registered for [documentKey]. */
    fun requestApply(documentKey: String) {
        val current = synchronized(this) { appliers[documentKey]?.toList().orEmpty() }
        current.forEach { it() }
    }
}
