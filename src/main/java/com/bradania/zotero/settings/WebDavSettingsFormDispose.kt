package com.bradania.zotero.settings

import androidx.compose.runtime.DisposableEffectResult

private class WebDavSettingsFormDispose(
    private val form: WebDavSettingsForm,
) : DisposableEffectResult {
    /**
     * Leaving composition saves the form, but only if it changed.
     */
    override fun dispose() {
        form.saveIfChanged()
    }
}
