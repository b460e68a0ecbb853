package com.bradania.zotero.reader

import com.bradania.zotero.zotero.ZoteroSyncContext

/**
 * Calls [ReaderAnnotationSync.annotationPass] with the captured arguments
 * each time it is invoked.
 */
private class AnnotationPassCall(
    private val sync: ReaderAnnotationSync,
    private val context: ZoteroSyncContext,
    private val bytes: ByteArray,
    private val retryRefused: Boolean,
) {
    /**
     * bytes is held by reference, not copied, so later edits reach subsequent passes.
     */
    suspend operator fun invoke() = sync.annotationPass(context, bytes, retryRefused)
}
