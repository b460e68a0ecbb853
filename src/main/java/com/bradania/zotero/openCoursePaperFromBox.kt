/*
 * Forwards a course paper, together with the box's layout scope, window-size state and reader
 * slot, to the activity's openCoursePaper and suspends until that call returns.
 */
package com.bradania.zotero

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradania.zotero.course.CoursePaper
import com.bradania.zotero.reader.ReaderWorkspace

private suspend fun openCoursePaperFromBox(
    paper: CoursePaper,
    activity: MainActivity,
    scope: BoxScope,
    compactWindow: State<Boolean>,
    reader: MutableState<ReaderWorkspace?>,
) {
    activity.openCoursePaper(scope, compactWindow, reader, paper)
}
