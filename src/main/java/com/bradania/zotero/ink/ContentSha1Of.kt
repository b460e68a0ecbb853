/*
 * Exposes the store's content SHA-1 as a suspending InkDocModel extension.
 */
package com.bradania.zotero.ink

internal suspend fun InkDocModel.contentSha1Of(store: InkSidecarStore) = store.contentSha1()
