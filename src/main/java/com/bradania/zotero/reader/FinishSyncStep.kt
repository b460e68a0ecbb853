/*
 * When invoked, hands the document from a captured sync outcome to the annotations store's
 * finishSync.
 */
package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnnotationSyncEngine

internal class FinishSyncStep(
    private val sync: ReaderAnnotationSync,
    private val outcome: AnnotationSyncEngine.Outcome,
) {
    suspend operator fun invoke() {
        sync.annotations.finishSync(outcome.doc)
    }
}
