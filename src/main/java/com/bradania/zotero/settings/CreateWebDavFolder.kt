package com.bradania.zotero.settings

/**
 * Suspending wrapper around createFolder; must be called from a coroutine.
 */
private suspend fun createWebDavFolder(form: WebDavSettingsForm) {
    form.createFolder()
}
