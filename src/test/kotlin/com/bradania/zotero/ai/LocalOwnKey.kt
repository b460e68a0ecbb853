package com.bradania.zotero.ai

import com.bradania.zotero.stubs.OwnKeyLlmServer

/**
 * Makes [server] the app's own key as AI settings leave it: the local-server row at its URL, the
 * model stub-small, consent given, the own key chosen as the engine.
 */
fun useLocalOwnKey(server: OwnKeyLlmServer) {
    val settings = OwnKeySettings(OwnKeyPrefs.InMemory(), OwnKeySecrets.InMemory())
    val local = OwnKeyProvider.LOCAL_SERVER
    settings.preferredEngine = AIEngine.OWN_KEY
    settings.providerId = local.id
    settings.setTypedUrl(server.baseUrl, local)
    settings.setModel("stub-small", local)
    settings.recordConsent(settings.configuredEndpoint()!!)
    OwnKey.install(settings)
}
