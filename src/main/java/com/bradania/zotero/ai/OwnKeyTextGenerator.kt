package com.bradania.zotero.ai

import java.util.concurrent.CancellationException

/**
 * The user's own key as a general-purpose [TextGenerator]: every completion goes through
 * [OwnKeyGate] with the given settings and client.
 */
class OwnKeyTextGenerator(private val endpoint: OwnKeyEndpoint, private val settings: OwnKeySettings? = OwnKey.live, private val client: OwnKeyClient = OwnKeyClient()) : TextGenerator {
    override val modelID: String get() = endpoint.displayName

    /**
     * Completes with a 4096-token cap and maps gate failures to [TextGenerationException]:
     * a declined request is reported as refused, any other gate failure as unavailable.
     */
    override suspend fun complete(system: String, user: String): String = try {
        OwnKeyGate.complete(system = system, user = user, maxTokens = 4096, settings = settings, client = client).text
    } catch (e: CancellationException) {
        throw e
    } catch (e: OwnKeyGate.Failure) {
        throw TextGenerationException(
            reason = when (e.reason) {
                OwnKeyGate.Failure.Reason.DECLINED -> TextGenerationException.Reason.REFUSED
                else -> TextGenerationException.Reason.UNAVAILABLE
            },
            cause = e,
        )
    } catch (e: Exception) {
        throw TextGenerationException(TextGenerationException.Reason.FAILED, e)
    }
}
