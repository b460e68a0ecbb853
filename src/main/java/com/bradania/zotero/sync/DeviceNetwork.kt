/*
 * Answers offline checks through a swappable probe, treating a throwing probe as online.
 */
package com.bradania.zotero.sync

object DeviceNetwork {

    @Volatile
    var offline: () -> Boolean = { false }

    fun isOffline(): Boolean =
        try {
            offline()
        } catch (_: Throwable) {
            false
        }
}
