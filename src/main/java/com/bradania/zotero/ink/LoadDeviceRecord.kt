/*
 * Suspending extension that delegates straight to the store's load.
 */
package com.bradania.zotero.ink

internal suspend fun InkDeviceRecord.Store.loadDeviceRecord() = load()
