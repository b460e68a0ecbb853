package com.bradania.zotero

import com.bradania.zotero.help.HintCenter
import kotlinx.coroutines.delay

/** Ticks the hint center every 500 ms until the coroutine is cancelled. */
internal suspend fun tickHintsForever() {
    // Cancellation at delay ends the loop; first tick follows 500 ms.
    while (true) { delay(500); HintCenter.tick() }
}
