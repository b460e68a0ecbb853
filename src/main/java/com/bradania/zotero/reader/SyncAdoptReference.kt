package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnnotationSyncEngine

// Reference to ReaderUndo.adoptSync, handed on as the sync outcome callback.
internal class SyncAdoptReference(
    private val receiver: ReaderUndo,
) {
    /**
     * Forwards both arguments unchanged; refresh is handed on, never invoked by this class.
     */
    suspend operator fun invoke(
        outcome: AnnotationSyncEngine.Outcome,
        refresh: suspend () -> Unit,
    ) = receiver.adoptSync(outcome, refresh)
}
