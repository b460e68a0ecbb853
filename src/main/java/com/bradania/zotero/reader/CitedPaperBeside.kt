package com.bradania.zotero.reader

import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import com.bradania.zotero.observability.DiagnosticLog

/**
 * A *pinned* citation target shown beside the paper currently being read.
 *
 * This holder owns at most one second controller and detaches and closes it
 * when it is replaced or unpinned.
 */
class CitedPaperBeside(
    private val open: (OpenPaper) -> ReaderController?,
) {
    var controller by mutableStateOf<ReaderController?>(null)
        private set

    fun show(paper: OpenPaper): Boolean {
        // The same file already pinned counts as success without reopening.
        if (controller?.paper?.fileId == paper.fileId) return true
        // Opening comes before close(), so a failed open keeps the current pin and returns false.
        val c = open(paper) ?: return false
        close()
        controller = c
        DiagnosticLog.record("citation", "pin · ${paper.fileId} beside reading")
        return true
    }

    fun close() {
        val old = controller ?: return
        // The state is cleared before detach and close run.
        controller = null
        old.detach()
        old.close()
    }
}
