package com.bradania.zotero.translation

/** Obtains the local engine held by [lease], if any. */
internal suspend fun leaseLocalEngine(
  lease: ReadingTranslationSession.Lease,
): ReadingTranslationEngine? = lease.engine()
