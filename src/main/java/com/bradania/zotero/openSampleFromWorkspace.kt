/*
 * Hands the layout scope, window-size state and reader slot to the activity's openSample and
 * leaves the last argument at its default.
 */
package com.bradania.zotero

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradania.zotero.reader.ReaderWorkspace

private suspend fun openSampleFromWorkspace(
    activity: MainActivity,
    scope: BoxScope,
    compactWindow: State<Boolean>,
    reader: MutableState<ReaderWorkspace?>,
) {
    activity.openSample(scope, compactWindow, reader)
}
