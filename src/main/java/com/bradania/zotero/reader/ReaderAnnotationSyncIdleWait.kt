package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnnotationSyncEngine

/** Runs [finish] directly; the outcome is accepted but not consulted. */
internal class ReaderAnnotationSyncIdleWait {
    /**
     * Callers resume only after finish completes; its exceptions propagate unchanged.
     */
    suspend operator fun invoke(outcome: AnnotationSyncEngine.Outcome, finish: suspend () -> Unit) {
        finish()
    }
}
