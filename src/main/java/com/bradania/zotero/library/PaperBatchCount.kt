package com.bradania.zotero.library

import android.content.Context
import com.bradania.zotero.ai.PaperCardTable
import com.bradania.zotero.ai.paperCardShelf
import com.bradania.zotero.zotero.ZoteroClient

/**
 * How many papers the scope actually resolves to.
 */
internal suspend fun paperBatchCount(
    model: LibraryModel,
    scopeDocs: List<ZoteroClient.RemoteDocument>,
    context: Context,
): Int = PaperCardTable.count(model.paperCardPapers(scopeDocs), paperCardShelf(context))
