package com.bradania.zotero.library

/**
 * What started a catalog sync.
 */
internal enum class CatalogSyncTrigger { USER, LAUNCH, AUTOMATIC }
