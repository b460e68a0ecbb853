/*
 * Callback offered a resolved action by KeyDispatcher; returning false passes it to older
 * handlers.
 */
package com.bradania.zotero.keys

fun interface KeyHandler {
    fun handle(action: KeyAction, chord: Chord): Boolean
}
