package com.bradania.zotero.reader.citation

import com.bradania.zotero.library.FileSyncFix

/**
 * Citation-card open state: the open currently running and the outcome of the
 * last one. Pure transitions.
 */
internal data class ReferenceOpenState(
    /** Resolved document id of the open currently running, if any. */
    val opening: String? = null,
    /** The last open's failure kind. */
    val failure: String? = null,
    /** The last open's fix action, rendered on the notice. */
    val fix: FileSyncFix? = null,
    /** A secondary fix the notice also offers, beside [fix]. */
    val alsoFix: FileSyncFix? = null,
    /** Whether the last open's notice shows the hint. */
    val hint: Boolean = false,
) {
    /** Whether no open is currently running. */
    fun canOpen(): Boolean = opening == null

    /** [documentId]'s open began; the previous outcome is cleared. */
    fun started(documentId: String): ReferenceOpenState = copy(
        opening = documentId,
        failure = null,
        fix = null,
        alsoFix = null,
        hint = false,
    )

    /** The running open ended with [failure] (null on success), its [fix]/[alsoFix]
     * and [hint]. */
    fun finished(
        failure: String?,
        fix: FileSyncFix? = null,
        alsoFix: FileSyncFix? = null,
        hint: Boolean = false,
    ): ReferenceOpenState = copy(
        opening = null,
        failure = failure,
        fix = fix,
        alsoFix = alsoFix,
        hint = hint,
    )
}
