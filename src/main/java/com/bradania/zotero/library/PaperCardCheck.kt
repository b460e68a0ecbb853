package com.bradania.zotero.library

import android.content.Context
import com.bradania.zotero.ai.paperCardShelf

/**
 * Whether the library has any paper card on the shelf for this context.
 */
internal fun hasPaperCard(model: LibraryModel, context: Context): Boolean =
    model.hasAnyPaperCard(paperCardShelf(context))
