package com.bradania.zotero.library

import com.bradania.zotero.annotations.SortIndexSweepRunner

/**
 * The sort-index sweep, run only when the runner decides it is needed.
 * Factored out of [LibraryModel].
 */
internal suspend fun LibraryModel.runSortIndexSweep() {
    // Whether the sweep is needed is decided inside the runner, not here.
    SortIndexSweepRunner.runIfNeeded(appContext, client)
}
