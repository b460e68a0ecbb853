package com.bradania.zotero.ai

import com.bradania.zotero.observability.DiagnosticLog

/**
 * Checks an offloaded request before it is sent: the settings must yield a ready endpoint,
 * and the user must have consented to that endpoint.
 */
object OwnKeyGate {

    /** The model's text, with the endpoint it came from. */
    data class Answer(val text: String, val endpoint: OwnKeyEndpoint)

    class Failure(val reason: Reason) : Exception(reason.name) {
        enum class Reason {
            /** The feature is off, incomplete, or this host has not been allowed. */
            NOT_READY,

            /**
             * The provider declined the request, or the answer fell under the operator's
             * own terms.
             */
            DECLINED,
        }
    }

    /**
     * Throws NOT_READY before any request is sent. A provider refusal or withheld text becomes
     * DECLINED. Every other client failure propagates unchanged.
     */
    suspend fun complete(
        system: String,
        user: String,
        maxTokens: Int = 8192,
        settings: OwnKeySettings? = OwnKey.live,
        client: OwnKeyClient = OwnKeyClient(),
    ): Answer {
        val endpoint = settings?.readyEndpoint() ?: throw Failure(Failure.Reason.NOT_READY)
        // Consent is per endpoint, so switching host needs fresh consent.
        if (!settings.hasConsent(endpoint)) throw Failure(Failure.Reason.NOT_READY)
        val text = try {
            client.complete(endpoint, system, user, maxTokens)
        } catch (failure: OwnKeyClient.Failure) {
            // Rethrowing keeps the kind visible to OwnKeyMessage.
            if (failure.kind != OwnKeyClient.Failure.Kind.REFUSED) throw failure
            // Host and model only: no prompt and no content.
            DiagnosticLog.record(
                "ai-own-key",
                "declined by the provider · ${endpoint.host} · ${endpoint.model}",
            )
            throw Failure(Failure.Reason.DECLINED)
        }
        // Runs only on text that came back; withheld text is never returned.
        if (settings.isMainland &&
            MainlandAIRules.withholds(text, settings.mainlandConfig())
        ) {
            DiagnosticLog.record(
                "ai-own-key",
                "withheld by the operator's terms · ${endpoint.host} · ${endpoint.model}",
            )
            // Same reason as a refusal, so callers cannot tell them apart; only the log line
            // differs.
            throw Failure(Failure.Reason.DECLINED)
        }
        return Answer(text, endpoint)
    }
}
