package com.bradania.zotero.library

import com.bradania.zotero.observability.Analytics

/**
 * What the PDF-location dialog needs: the paper ([paperTitle]), the [message] shown with it, the [guide]
 * with its ways, the [fixes] that can be offered and whether the WebDAV hint counts ([countsWebDavHint]).
 * [rows] gives the dialog's rows, [answer] turns the picked row into what the caller should do.
 */
data class PdfWhereaboutsRequest(
    val paperTitle: String,
    val message: String,
    val guide: PdfWhereabouts.Guide,
    /** The fixes that can be offered alongside the guide. */
    val fixes: List<FileSyncFix> = emptyList(),
    val countsWebDavHint: Boolean = false,
) {
    /** The fix whose choice matches [choice], or null. */
    fun fixFor(choice: Analytics.OpenGuideChoice): FileSyncFix? =
        fixes.firstOrNull { fix -> PdfWhereabouts.choiceOfFix(fix.wire, guide.cause) == choice }

    /** Turns the row picked in the dialog into what the caller should do; a row without a fix is closed quietly. */
    fun answer(choice: Analytics.OpenGuideChoice): Answer = when (choice) {
        // Opening the local copy needs no fix, so it never depends on fixes.
        Analytics.OpenGuideChoice.OPEN_LOCAL -> Answer.OpenLocal
        Analytics.OpenGuideChoice.DESKTOP -> Answer.Quiet
        Analytics.OpenGuideChoice.LATER -> Answer.Quiet
        // These rows act only through a matching fix; without one they close quietly, as LATER
        // does.
        Analytics.OpenGuideChoice.WEBDAV,
        Analytics.OpenGuideChoice.CHOOSE_FOLDER,
        Analytics.OpenGuideChoice.LOCATE,
        Analytics.OpenGuideChoice.RETRY,
        Analytics.OpenGuideChoice.SETTINGS -> fixFor(choice)?.let { Answer.Fix(it) } ?: Answer.Quiet
    }

    /** The rows the dialog shows, in the guide's order: OPEN_LOCAL only if [canOpenLocal], DESKTOP always,
     * any other way only when it has a matching fix. */
    fun rows(canOpenLocal: Boolean): List<Analytics.OpenGuideChoice> =
        guide.ways.filter { choice ->
            when (choice) {
                // The caller decides whether a local copy can be opened; the guide alone does not.
                Analytics.OpenGuideChoice.OPEN_LOCAL -> canOpenLocal
                // DESKTOP needs no fix, so it stays whenever the guide lists it.
                Analytics.OpenGuideChoice.DESKTOP -> true
                else -> fixFor(choice) != null
            }
        }

    companion object {
        /**
         * Builds the request for [outcome] with the fixes and WebDAV hint of [notice],
         * or null when [PdfWhereabouts.guide] gives no guide.
         */
        fun of(
            outcome: PaperFetch.Outcome,
            facts: FileSyncFacts?,
            notice: FileSyncNotice?,
            paperTitle: String,
            message: String,
        ): PdfWhereaboutsRequest? {
            // Without facts the guide is built with a null notInStorage.
            val guide = PdfWhereabouts.guide(outcome, facts?.notInStorage) ?: return null
            // fix comes before alsoFix, so when both map to the same choice fixFor returns fix. A
            // null notice gives no fixes and no WebDAV hint.
            return PdfWhereaboutsRequest(
                paperTitle = paperTitle,
                message = message,
                guide = guide,
                fixes = listOfNotNull(notice?.fix, notice?.alsoFix),
                countsWebDavHint = notice != null && notice.webDavHint,
            )
        }
    }

    sealed interface Answer {
        /** Apply [fix]. */
        data class Fix(val fix: FileSyncFix) : Answer

        /** Open the local copy. */
        data object OpenLocal : Answer

        /** Close without further action. */
        data object Quiet : Answer
    }
}
