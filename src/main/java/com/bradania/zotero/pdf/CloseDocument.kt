package com.bradania.zotero.pdf

import kotlinx.coroutines.CoroutineScope

/**
 * Runs the [release] action and returns its result.
 */
internal suspend fun closeDocument(scope: CoroutineScope, release: () -> Boolean): Boolean =
    release()
