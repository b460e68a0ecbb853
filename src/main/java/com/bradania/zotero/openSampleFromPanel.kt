/*
 * Opens the sample through the activity's openSample. Unlike openRequestedSample, it omits the
 * last argument, so openSample's default value applies.
 */
package com.bradania.zotero

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradania.zotero.reader.ReaderWorkspace

internal suspend fun openSampleFromPanel(
    activity: MainActivity,
    scope: BoxScope,
    compactWindow: State<Boolean>,
    reader: MutableState<ReaderWorkspace?>,
) {
    activity.openSample(scope, compactWindow, reader)
}
