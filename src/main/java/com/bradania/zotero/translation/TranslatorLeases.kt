package com.bradania.zotero.translation

/**
 * Reference-counted access to cached translator instances. An instance closes
 * with the LAST release.
 */
internal class TranslatorLeases<K : Any, V : Any>(
    private val open: (K) -> V,
    private val close: (V) -> Unit,
) {

    private val handles = HashMap<K, V>()
    private val holds = HashMap<K, Int>()

    /** Starts a hold on [key]. */
    @Synchronized
    fun acquire(key: K) {
        // Acquiring does not open; the instance opens on the first get.
        holds[key] = (holds[key] ?: 0) + 1
    }

    /** The instance for [key], opened on first use. */
    @Synchronized
    fun get(key: K): V {
        // get needs no hold. Opened here, the instance stays until a release drops the count to
        // zero or below.
        return handles.getOrPut(key) { open(key) }
    }

    /** Ends a hold and closes the instance when it was the last. */
    fun release(key: K) {
        val dead = synchronized(this) {
            val count = (holds[key] ?: 0) - 1
            // A release with no hold also lands in the else branch and closes any open instance.
            if (count > 0) {
                holds[key] = count
                null
            } else {
                holds.remove(key)
                // Closed below, outside the monitor.
                handles.remove(key)
            }
        }
        // Closing outside the lock means a get racing with it can open a fresh instance for the
        // same key.
        dead?.let(close)
    }

    /** How many holds [key] has. */
    @Synchronized
    fun holders(key: K): Int = holds[key] ?: 0
}
