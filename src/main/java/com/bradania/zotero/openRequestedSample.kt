/*
 * Tries to open the sample into the reader, and drops the pending request when the open returns
 * false or throws.
 */
package com.bradania.zotero

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradania.zotero.reader.NextOpenRequest
import com.bradania.zotero.reader.ReaderWorkspace
import java.util.concurrent.CancellationException

/** Opens the sample; when it is not opened or opening fails, drops the request. */
internal suspend fun openRequestedSample(
    request: NextOpenRequest,
    activity: MainActivity,
    scope: BoxScope,
    compactWindow: State<Boolean>,
    reader: MutableState<ReaderWorkspace?>,
) {
    val opened = try {
        activity.openSample(scope, compactWindow, reader, false)
    } catch (e: CancellationException) {
        // Cancellation is rethrown so the coroutine still stops instead of being treated as a
        // failed open.
        throw e
    } catch (e: Exception) {
        // Any other exception counts as not opened.
        false
    }
    if (!opened) request.drop()
}
