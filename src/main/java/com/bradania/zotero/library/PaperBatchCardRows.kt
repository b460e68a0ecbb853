package com.bradania.zotero.library

import android.content.Context
import com.bradania.zotero.ai.PaperCardTable
import com.bradania.zotero.ai.PaperCardTableRow
import com.bradania.zotero.ai.paperCardShelf
import com.bradania.zotero.zotero.ZoteroClient

/** The card table rows for the given documents' papers. */
internal suspend fun paperBatchCardRows(
    model: LibraryModel,
    docs: List<ZoteroClient.RemoteDocument>,
    context: Context,
): List<PaperCardTableRow> =
    PaperCardTable.rows(model.paperCardPapers(docs), paperCardShelf(context))
