/*
 * A private suspend wrapper that hands the box scope, window-size state and reader state straight
 * to MainActivity.openSample.
 */
package com.bradania.zotero

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradania.zotero.reader.ReaderWorkspace

private suspend fun openSampleWorkspace(
    activity: MainActivity,
    box: BoxScope,
    compactWindow: State<Boolean>,
    reader: MutableState<ReaderWorkspace?>,
) =
    activity.openSample(box, compactWindow, reader)
