package com.bradania.zotero

import androidx.compose.foundation.layout.BoxScope
import androidx.compose.runtime.MutableState
import androidx.compose.runtime.State
import com.bradania.zotero.billing.LocalPdfAllowance
import com.bradania.zotero.billing.mayOpen
import com.bradania.zotero.observability.Analytics
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reader.ReaderWorkspace
import java.io.File

/**
 * Opens a local PDF in the reader at [page] (-1: its saved page) only when [LocalPdfAllowance]
 * allows it, reported as a [via] open (`LOCAL` unless given).
 */
internal suspend fun openDocumentIfAllowed(
    activity: MainActivity,
    file: File,
    scope: BoxScope,
    compactWindow: State<Boolean>,
    reader: MutableState<ReaderWorkspace?>,
    page: Int = -1,
    via: Analytics.OpenVia = Analytics.OpenVia.LOCAL,
) {
    // A denied file returns here with nothing opened, reported or passed back to the caller.
    if (!LocalPdfAllowance.mayOpen(activity.applicationContext, file)) return
    // Only an allowed paper is kept with the own papers, so a refused one is found nowhere.
    val kept = activity.keepOwnPaper(file)
    // Both ids stay null for a local file. The title drops only the last extension, so "a.b.pdf"
    // becomes "a.b".
    openPaper(
        scope,
        activity,
        compactWindow,
        reader,
        OpenPaper(file = kept, documentId = null, filehash = null, title = file.nameWithoutExtension),
        via = via,
        page = page,
    )
}
