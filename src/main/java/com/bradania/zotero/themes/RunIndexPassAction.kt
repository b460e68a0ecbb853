package com.bradania.zotero.themes

import com.bradania.zotero.similar.PassageIndexer

// Runs one indexing pass with the NOW budget.
internal suspend fun runIndexPass(indexer: PassageIndexer) {
    indexer.runPass(PassageIndexer.Budget.NOW)
}
