package com.bradania.zotero

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.CitedPaper
import com.bradania.zotero.reader.NoteSource
import com.bradania.zotero.reader.ReaderTarget
import com.bradania.zotero.reader.ReaderWorkspace
import com.bradania.zotero.themes.ThemePaperFinder
import com.bradania.zotero.themes.ThemeReveals

/**
 * Opens the paper a note source points to. A paper found on the device is
 * opened directly; a library paper is fetched first. Before opening, a
 * pending reveal of [target] is armed. [onFailed] gets the fetch error
 * message, or null when no paper was found.
 */
internal suspend fun openSource(
    activity: MainActivity,
    source: NoteSource,
    target: ReaderTarget,
    via: Analytics.OpenVia,
    onFailed: (String?) -> Unit,
    scope: BoxScope,
    compactWindow: State<Boolean>,
    reader: MutableState<ReaderWorkspace?>,
) {
    when (val found = ThemePaperFinder.find(activity.applicationContext, source)) {
        is ThemePaperFinder.Found.Paper -> {
            // The reveal is armed before the paper opens so it is already pending when the reader
            // shows it.
            ThemeReveals.pending = ThemeReveals.Pending(found.paper.documentId, found.paper.fileId, target, via)
            openPaper(scope, activity, compactWindow, reader, found.paper, via = via)
        }
        is ThemePaperFinder.Found.Library ->
            when (val fetched = CitedPaper.fetch(activity.applicationContext, found.documentId)) {
                is CitedPaper.Fetch.Ready -> {
                    // This keys on the finder's documentId but takes fileId from the fetched
                    // paper.
                    ThemeReveals.pending = ThemeReveals.Pending(found.documentId, fetched.paper.fileId, target, via)
                    openPaper(scope, activity, compactWindow, reader, fetched.paper, via = via)
                }
                is CitedPaper.Fetch.Failed -> onFailed(fetched.message)
                // A stopped fetch opens nothing and skips onFailed, so the caller gets no
                // callback.
                CitedPaper.Fetch.Stopped -> Unit
            }
        // A null message tells the caller no paper was found, as opposed to a fetch error.
        ThemePaperFinder.Found.Missing -> onFailed(null)
    }
}
