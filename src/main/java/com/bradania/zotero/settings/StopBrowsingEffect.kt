package com.bradania.zotero.settings

import androidx.compose.runtime.DisposableEffectResult
import com.bradania.zotero.translation.TranslationHostClient

/** Stops host browsing when the enclosing composition is disposed, via Compose's own disposal timing
 *  rather than a manual hook that has to be remembered on every exit path. */
internal class StopBrowsingEffect(private val client: TranslationHostClient) : DisposableEffectResult {
    override fun dispose() {
        // Compose calls this when the effect leaves composition or its keys change, so browsing
        // stops on every exit path.
        client.stopBrowsing()
    }
}
