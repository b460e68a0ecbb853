package com.bradania.zotero.reader

import android.content.Context
import com.bradania.zotero.annotations.MarginStampCleanup
import com.bradania.zotero.annotations.ThemeMarginStamps
import com.bradania.zotero.companion.ResearchThemes
import com.bradania.zotero.themes.ThemeMarginStampsOnOpen

/**
 * Re-derives the margin stamps of the cited paper from [pageStamps] and hands
 * them to two independent writers: the file beside the PDF first, then the
 * cited paper's notes in Zotero. Nothing happens when the cited paper can't be
 * resolved; the notes writer is skipped without a sync context.
 */
suspend fun takeMarginStampsOutOfNotes(
    context: Context,
    controller: ReaderController,
    pageStamps: MarginStampCleanup.PageStamps,
) {
    // Any exception from citedPaper() is treated like a missing paper, so neither writer runs and
    // nothing is written.
    val docPage = runCatching { controller.citedPaper() }.getOrNull() ?: return

    // Writer 1 — the file beside the PDF — runs without a Zotero sync context.
    ThemeMarginStampsOnOpen.run(
        context = context,
        store = ResearchThemes.store,
        paper = ThemeMarginStamps.Paper(
            documentId = docPage.documentId,
            fileId = docPage.fileId.ifEmpty { null },
        ),
    ) { pages -> pageStamps.on(pages) }

    // Writer 2 — the cited paper's notes in Zotero — needs the sync context.
    val sync = controller.syncContext ?: return
    // Runs only after the file writer has returned. Unlike that writer, which receives pageStamps
    // unchanged, the notes get them through MarginStampPaperStamps.
    ThemeMarginStampsOnOpen.paperNotes(
        context = context,
        sync = sync,
    ) { MarginStampPaperStamps(controller, pageStamps)() }
}
