package com.bradania.zotero.reader

import com.bradania.zotero.ink.InkSyncEngine
import com.bradania.zotero.zotero.ZoteroSyncContext

/**
 * Calls the captured ink [round] with the captured arguments each time it
 * is invoked.
 */
private class InkRoundCall(
    private val round: suspend (context: ZoteroSyncContext, bytes: ByteArray, skipProveDead: Boolean) -> InkSyncEngine.Outcome,
    private val context: ZoteroSyncContext,
    private val inkBytes: ByteArray,
    private val bypass: Boolean,
) {
    /**
     * bypass becomes round's skipProveDead; inkBytes is held uncopied, so edits between calls
     * reach later rounds.
     */
    suspend operator fun invoke() = round(context, inkBytes, bypass)
}
