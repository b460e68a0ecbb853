package com.bradania.zotero.reader

/**
 * Process-wide notification that the sidecar on disk has been rewritten, so any
 * screen holding an in-memory copy can re-read it instead of clobbering its own
 * next write with a stale view.
 */
object SidecarChangeBus {
    private class Entry(
        val path: String,
        val owner: Any,
        val onChange: () -> Unit,
    )

    private val entries = mutableListOf<Entry>()

    fun register(path: String, owner: Any, onChange: () -> Unit) {
        entries += Entry(path, owner, onChange)
    }

    /** Forgets every path this owner subscribed to. */
    fun unregister(owner: Any) {
        entries.removeAll { it.owner === owner }
    }

    /** @param source the screen that just wrote, which already has the data it wrote. */
    fun notify(path: String, source: Any) {
        // filter copies the matches before calling them, so a callback may register or unregister
        // without disturbing this loop.
        entries
            .filter { it.path == path && it.owner !== source }
            .forEach { it.onChange() }
    }
}
