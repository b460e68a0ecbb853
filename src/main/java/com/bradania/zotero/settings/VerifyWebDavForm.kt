package com.bradania.zotero.settings

/**
 * Suspending wrapper around verify; must be called from a coroutine.
 */
private suspend fun verifyWebDavForm(form: WebDavSettingsForm) {
    form.verify()
}
