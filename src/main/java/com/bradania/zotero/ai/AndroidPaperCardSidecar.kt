package com.bradania.zotero.ai

import com.bradania.zotero.sync.PaperSyncGate
import java.io.File

/** The Android [PaperCardSidecar.Writer]: writes through the open paper when one is open, else into the file. */
class AndroidPaperCardSidecar(
    private val push: PaperCardSidecar.Push,
    private val inFile: suspend (File, ByteArray) -> Boolean = { f, json -> PaperCardSidecar.keepInFile(f, json) },
) : PaperCardSidecar.Writer {

    override suspend fun keep(target: PaperCardSidecar.Target, cardJson: ByteArray): Boolean {
        // The gate picks the path: an open paper takes the card through its own session, otherwise
        // inFile writes it straight into the PDF.
        val out = PaperSyncGate.whileClosed(
            target.pdf,
            handOff = { it.keepPaperCard(cardJson) },
            fileWork = { inFile(target.pdf, cardJson) },
        )
        // A paper left to the reader or a failed write counts as not kept; synced files are pushed as well.
        if (out.outcome == PaperSyncGate.Outcome.LEFT_TO_READER || !out.ok) return false
        // Other successful outcomes are still kept, just with nothing pushed.
        if (out.outcome == PaperSyncGate.Outcome.SYNCED_FILES) push.push(target)
        return true
    }
}
