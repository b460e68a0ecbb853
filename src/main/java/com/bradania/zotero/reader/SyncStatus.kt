package com.bradania.zotero.reader

/**
 * The small sync indicator state. [running] marks a sync in progress; [failed] marks the
 * last sync as having failed, with an optional [detail]. [calm] asks for a quiet indicator.
 */
data class SyncStatus(val running: Boolean, val failed: Boolean = false, val detail: String? = null, val calm: Boolean = false)
