package com.bradania.zotero.sync

import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkSidecarStore

import java.io.File
import java.util.Arrays

object ClosingInkRound {

    /**
     * merge takes the round's ink first and the bytes on disk second.
     */
    class Sidecar(
        val load: suspend () -> ByteArray,
        val save: suspend (ByteArray) -> Unit,
        val merge: (round: ByteArray, onDisk: ByteArray) -> ByteArray,
        // Read-modify-write; only saves when the transform changed the bytes.
        val fold: suspend ((ByteArray) -> ByteArray) -> Unit = { transform ->
            val current = load()
            val updated = transform(current)
            if (!Arrays.equals(updated, current)) save(updated)
        },
    ) {
        companion object {
            /**
             * The store's own update replaces the default load, compare and save fold.
             */
            fun of(store: InkSidecarStore): Sidecar = Sidecar(
                load = store::load,
                save = store::save,
                merge = BradaniaCore::mergeInk,
                fold = { store.update(op = it) },
            )
        }
    }

    suspend fun run(
        pdf: File,
        sent: ByteArray,
        sidecar: Sidecar,
        round: suspend (ByteArray) -> ByteArray?,
    ): PaperSyncGate.Outcome? {
        // A null round result returns null before the gate is entered, so the sidecar is never
        // read or written.
        val mergedReturn = round(sent) ?: return null

        return PaperSyncGate.whileClosed(pdf, false) {
            // Sidecar untouched since it was sent: take the returned ink as is,
            // otherwise merge it with the edits made on disk meanwhile.
            sidecar.fold { current ->
                if (Arrays.equals(current, sent)) mergedReturn
                else sidecar.merge(mergedReturn, current)
            }
            true
        }.outcome
    }
}
