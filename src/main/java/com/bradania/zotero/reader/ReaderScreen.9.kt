package com.bradania.zotero.reader

import androidx.compose.runtime.Composable
import androidx.compose.runtime.LaunchedEffect
import com.bradania.zotero.help.HintCenter
import com.bradania.zotero.help.HintId
import com.bradania.zotero.help.HintRules
import com.bradania.zotero.pdf.ocr.OcrStatus
import com.bradania.zotero.reader.citation.CitationPopover
import com.bradania.zotero.ui.AppPrefs
import kotlinx.coroutines.delay

// Offers onboarding hints, and marks them as used, as the reader's state changes.
@Composable
private fun ReaderHintOccasions(workspace: ReaderWorkspace, compact: Boolean) {
    val active = workspace.active
    val count = OpenDocumentsSession.papers.size
    // Keyed on the workspace, so the hint is offered only after 3 seconds on the same workspace;
    // leaving or switching sooner cancels the wait.
    LaunchedEffect(workspace) { delay(3_000); HintCenter.offer(HintId.READER_BASICS) }
    // Keyed on the condition, not the count, so this runs again only when it flips, not on every
    // new annotation.
    LaunchedEffect(active.annotationCount > 0) {
        if (active.annotationCount > 0) HintCenter.featureUsed(HintId.READER_BASICS)
    }
    val freeSurface = active.freeSurface
    LaunchedEffect(count, freeSurface) {
        when {
            // The reading-mode hint takes priority; open papers is offered only when that one is
            // not, for example once READING_MODE is done.
            HintRules.offersReadingModeHint(count, freeSurface) && !HintCenter.isDone(HintId.READING_MODE) ->
                HintCenter.offer(HintId.READING_MODE)
            count >= 2 -> HintCenter.offer(HintId.OPEN_PAPERS)
        }
        // Checked outside the when, so this can be offered alongside either hint above.
        if (count >= 3 && !compact) HintCenter.offer(HintId.TWO_PANES)
    }
    LaunchedEffect(active.readingMode) {
        if (active.readingMode) HintCenter.featureUsed(HintId.READING_MODE)
    }
    LaunchedEffect(OpenDocumentsSession.shelfExpanded) {
        if (OpenDocumentsSession.shelfExpanded) HintCenter.featureUsed(HintId.OPEN_PAPERS)
    }
    LaunchedEffect(workspace.dualPane) {
        if (workspace.dualPane) HintCenter.featureUsed(HintId.TWO_PANES)
    }
    // A null list counts as no figures.
    val figureCount = active.structure.figureEntries?.size ?: 0
    LaunchedEffect(figureCount >= 3, compact) {
        if (figureCount >= 3 && !compact) HintCenter.offer(HintId.FIGURE_PANEL)
    }
    LaunchedEffect(active.structure.figureSlotVisible) {
        if (active.structure.figureSlotVisible) HintCenter.featureUsed(HintId.FIGURE_PANEL)
    }
    LaunchedEffect(active.firstCitationBox != null) {
        if (active.firstCitationBox != null) HintCenter.offer(HintId.CITATIONS)
    }
    val referenceCard = active.citations.popover is CitationPopover.Reference
    LaunchedEffect(referenceCard) {
        if (referenceCard) HintCenter.featureUsed(HintId.CITATIONS)
    }
    LaunchedEffect(active.conflictCount > 0) {
        // canSync is not a key, so gaining sync later does not re-offer until the conflict count
        // drops to zero and rises again.
        if (active.conflictCount > 0 && active.canSync) HintCenter.offer(HintId.SYNC_CONFLICT)
    }
    LaunchedEffect(active.annotationCount >= 2) {
        if (active.annotationCount >= 2) HintCenter.offer(HintId.RESEARCH_THEME)
    }
    LaunchedEffect(active.penMode, HintCenter.stylusSeen) {
        if (
            active.penMode && HintCenter.stylusSeen && !AppPrefs.stylusOnlyInk
        ) {
            HintCenter.offer(HintId.STYLUS_ONLY)
        }
    }
    LaunchedEffect(AppPrefs.stylusOnlyInk) {
        if (AppPrefs.stylusOnlyInk) HintCenter.featureUsed(HintId.STYLUS_ONLY)
    }
    val recognized = active.ocr.finishedNotice
    LaunchedEffect(recognized) {
        if (recognized) HintCenter.offer(HintId.OCR_HL_PEN)
    }
    val tracingScan = active.armedTool == ArmedTool.Marker && active.ocr.status == OcrStatus.Ready
    LaunchedEffect(tracingScan) {
        if (tracingScan)
            HintCenter.featureUsed(HintId.OCR_HL_PEN)
    }
}
