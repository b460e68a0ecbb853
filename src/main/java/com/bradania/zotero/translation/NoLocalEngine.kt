/*
 * Suspending engine lookup that always yields null, so no local engine.
 */
package com.bradania.zotero.translation

internal suspend fun noLocalEngine(): ReadingTranslationEngine? = null
