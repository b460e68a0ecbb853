/*
 * Opens the paper a reading-guide link points to, unless it is already shown on either side of the
 * reader workspace. The paper lookup runs on the IO dispatcher. A paper that can't be found drops
 * the inbox entry and sets a problem message. A found paper closes settings and is opened with the
 * link's source mapped to an analytics open type.
 */
package com.bradania.zotero

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.OpenDocumentsSession
import com.bradania.zotero.reader.ReaderWorkspace
import com.bradania.zotero.reading.guide.ReadingGuideLink
import com.bradania.zotero.reading.guide.ReadingGuideLinkInbox
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.Dispatchers
import kotlinx.coroutines.withContext

internal suspend fun openGuideLink(
    activity: MainActivity,
    guideLink: ReadingGuideLink.Target?,
    reader: MutableState<ReaderWorkspace?>,
    notesLinkProblem: MutableState<String?>,
    showSettings: MutableState<Boolean>,
    box: BoxScope,
    compactWindow: State<Boolean>,
) {
    // A null link or unfinished onboarding returns before the inbox is touched, so a pending link
    // stays where it is.
    val target = guideLink ?: return
    if (!AppPrefs.onboardingDone) return
    // take() runs before the already-open check, so it happens even when nothing new gets opened.
    ReadingGuideLinkInbox.take()
    val open = reader.value
    // Nothing to do when the linked paper is already open on either side.
    if (open?.primary?.paper?.fileId != target.paperKey &&
        open?.secondary?.paper?.fileId != target.paperKey
    ) {
        // The session's papers are read once here and passed into the off-main-thread search.
        val papers = OpenDocumentsSession.papers
        val paper = withContext(Dispatchers.IO) {
            activity.findHabitPaper(target, papers)
        }
        if (paper == null) {
            // When no paper is found, the inbox entry is dropped and notesLinkProblem gets the
            // localized message. Nothing is opened in that case.
            ReadingGuideLinkInbox.drop()
            notesLinkProblem.value = activity.getString(R.string.themes_source_missing)
            return
        }
        // Plan and recall both count as reminder opens.
        val launched = when (target.via) {
            ReadingGuideLink.Via.WIDGET -> Analytics.OpenVia.WIDGET
            ReadingGuideLink.Via.PLAN, ReadingGuideLink.Via.RECALL -> Analytics.OpenVia.REMINDER
            ReadingGuideLink.Via.LIBRARY -> Analytics.OpenVia.LIBRARY
        }
        // Settings are hidden first, then openPaper receives the mapped Analytics.OpenVia value as
        // its source.
        showSettings.value = false
        openPaper(box, activity, compactWindow, reader, paper, via = launched)
    }
}
