package com.bradania.zotero.library

import com.bradania.zotero.R
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.zotero.ZoteroAnnotationMirror
import com.bradania.zotero.zotero.ZoteroAnnotationSource
import com.bradania.zotero.zotero.ZoteroAnnotationStore
import com.bradania.zotero.zotero.ZoteroClient
import java.util.concurrent.CancellationException
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

/** The words for a failed refresh: which kind of sentence, and what (if anything) names the failure. */
internal fun libraryFailureWords(line: LibraryRefreshFailure.Line): LibraryFailureWords = when (line) {
    // This sentence takes no fill. The other three lines each name the failure, either by the
    // unreachable sentence or by the error's description.
    LibraryRefreshFailure.Line.UNREACHABLE_CACHED ->
        LibraryFailureWords(R.string.library_unreachable_cached, LibraryFailureWords.Fill.NONE)
    LibraryRefreshFailure.Line.UNREACHABLE_EMPTY ->
        LibraryFailureWords(R.string.library_list_failed, LibraryFailureWords.Fill.UNREACHABLE_SENTENCE)
    LibraryRefreshFailure.Line.FAILED_CACHED ->
        LibraryFailureWords(R.string.library_sync_failed_cached, LibraryFailureWords.Fill.ERROR_DESCRIPTION)
    LibraryRefreshFailure.Line.FAILED_EMPTY ->
        LibraryFailureWords(R.string.library_list_failed, LibraryFailureWords.Fill.ERROR_DESCRIPTION)
}

/** How this trigger is reported to [Analytics]. */
internal val CatalogSyncTrigger.analytics: Analytics.SyncTrigger get() = when (this) {
    CatalogSyncTrigger.USER -> Analytics.SyncTrigger.MANUAL
    CatalogSyncTrigger.LAUNCH -> Analytics.SyncTrigger.OPEN
    CatalogSyncTrigger.AUTOMATIC -> Analytics.SyncTrigger.BACKGROUND
}

/**
 * Reads the library's Zotero annotations into [store], off the main thread.
 *
 * Returns false when the read fails; the failure's type is logged. Cancellation is passed on.
 */
internal suspend fun readZoteroAnnotations(
    client: ZoteroClient,
    groupId: String,
    store: ZoteroAnnotationStore,
): Boolean = try {
    // The mirror refresh runs on the IO dispatcher, so a caller on the main thread is not blocked.
    withContext(Dispatchers.IO) {
        ZoteroAnnotationMirror.refresh(
            ZoteroAnnotationSource.of(client),
            ZoteroAnnotationMirror.libraryKey(groupId),
            groupId,
            store,
        )
    }
} catch (failure: CancellationException) {
    // This must precede the Exception catch. Cancellation is an Exception, and catching it there
    // would return false instead of cancelling the caller.
    throw failure
} catch (failure: Exception) {
    // Only the exception's simple class name is logged, never its message.
    DiagnosticLog.record("index", "zotero annotations read failed: ${failure.javaClass.simpleName}")
    false
}
