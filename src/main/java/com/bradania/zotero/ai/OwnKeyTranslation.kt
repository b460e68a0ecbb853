package com.bradania.zotero.ai

import com.bradania.zotero.translation.TranslationInlineMath
import com.bradania.zotero.translation.TranslationModelInput
import com.bradania.zotero.translation.TranslationOffload
import com.bradania.zotero.translation.TranslationOffloadProvider
import com.bradania.zotero.translation.TranslationPrompt
import com.bradania.zotero.translation.TranslationTarget
import com.bradania.zotero.translation.TranslationTargetLanguage

import java.io.IOException
import java.util.concurrent.CancellationException

import kotlinx.coroutines.runBlocking

/**
 * Runs translation against the user's own provider when, and only when, Own
 * key is the active engine.
 */
class OwnKeyTranslation(
    private val settings: () -> OwnKeySettings?,
    private val client: () -> OwnKeyClient = { OwnKeyClient() },
    private val clock: () -> Long = { System.currentTimeMillis() },
) : TranslationOffload.OwnKey {

    // Written by noteUnreachable and read by isUsable, possibly on different threads; zero means
    // no rest, since any clock reading passes.
    @Volatile
    private var restingUntil: Long = 0L

    // Settings are re-read on every access, so switching engines takes effect on the next check.
    override val isActive: Boolean
        get() = settings()?.activeEngine() == AIEngine.OWN_KEY

    /** Active and not resting after an unreachable host. */
    override fun isUsable(): Boolean = isActive && clock() >= restingUntil

    // With the clock at 1_000, the engine stays unusable until 61_000.
    override fun noteUnreachable() {
        // Rest so the next section does not burn on the same dead host.
        restingUntil = clock() + REST_MILLIS
    }

    override val providerName: String?
        get() = settings()?.readyEndpoint()?.providerName

    override val stampID: String?
        get() = settings()?.readyEndpoint()?.stampID

    override fun needsApproval(paper: String): Boolean {
        // Without settings or a ready endpoint nothing needs approval; an empty paper never does,
        // and approval is checked per paper and host.
        val settings = settings() ?: return false
        val endpoint = settings.readyEndpoint() ?: return false
        return paper.isNotEmpty() && !settings.isApproved(paper, endpoint.host)
    }

    // Does nothing when settings or a ready endpoint are missing.
    override fun approve(paper: String) {
        val settings = settings() ?: return
        val endpoint = settings.readyEndpoint() ?: return
        settings.approve(paper, endpoint.host)
    }

    override fun estimateTokens(texts: List<String>): Int =
        OwnKeyEstimate.rounded(OwnKeyEstimate.translationTokens(texts))

    // Blocks the calling thread until the round trip ends.
    @Throws(InterruptedException::class)
    override fun translate(text: String, targetLanguage: String, glossary: String?): String =
        runBlocking { translateText(text, targetLanguage, glossary) }

    @Throws(InterruptedException::class)
    override fun makeGlossary(overview: String, targetLanguage: String): String =
        runBlocking { glossary(overview, targetLanguage) }

    /** Translate one section; throws [TranslationOffloadProvider.Declined],
     *  [TranslationOffloadProvider.ServerRefusal] or an [IOException]. */
    suspend fun translateText(text: String, targetLanguage: String, glossary: String?): String {
        val target = language(targetLanguage)
        val instructions = TranslationPrompt.instructions(
            target,
            glossary,
            TranslationInlineMath.carriesMarkers(text),
        )
        // Markers are detected on the raw text, before normalization.
        return call(instructions, TranslationModelInput.normalized(text))
    }

    /** Draft a reader-language glossary from the paper's overview. */
    suspend fun glossary(overview: String, targetLanguage: String): String {
        val target = language(targetLanguage)
        return call(
            instructions = TranslationPrompt.glossaryInstructions(target),
            input = TranslationModelInput.normalized(overview),
        )
    }

    /** One round trip through [OwnKeyGate], mapping its failures. */
    private suspend fun call(instructions: String, input: String): String {
        // The cancellation clause comes first so a cancelled call is never remapped to a refusal
        // or a transient failure.
        val completion = try {
            // Settings and client are fetched on each call, so changes apply to the next section.
            OwnKeyGate.complete(instructions, input, settings = settings(), client = client())
        } catch (e: CancellationException) {
            // Cancellation propagates untouched.
            throw e
        } catch (failure: OwnKeyGate.Failure) {
            if (failure.reason == OwnKeyGate.Failure.Reason.DECLINED) {
                throw TranslationOffloadProvider.Declined("declined").causedBy(failure)
            }
            // Any other local gate failure is a setup refusal, not a decline.
            throw TranslationOffloadProvider.ServerRefusal("own key not ready")
                .causedBy(failure)
        } catch (failure: OwnKeyClient.Failure) {
            // Every branch throws, so only a successful completion reaches the return.
            when (failure.kind) {
                OwnKeyClient.Failure.Kind.REFUSED ->
                    throw TranslationOffloadProvider.Declined("declined").causedBy(failure)
                // The kind's lowercased name becomes the message, such as "unauthorized".
                OwnKeyClient.Failure.Kind.UNAUTHORIZED,
                OwnKeyClient.Failure.Kind.REJECTED,
                OwnKeyClient.Failure.Kind.EMPTY ->
                    throw TranslationOffloadProvider.ServerRefusal(
                        failure.kind.name.lowercase(),
                    ).causedBy(failure)
                OwnKeyClient.Failure.Kind.RATE_LIMITED,
                OwnKeyClient.Failure.Kind.UNAVAILABLE,
                OwnKeyClient.Failure.Kind.NETWORK ->
                    // Transient: surfaced as IOException.
                    throw IOException(failure.kind.name.lowercase(), failure)
            }
        }
        return completion.text
    }

    /** Attaches [cause] and returns the receiver. */
    private fun <T : Throwable> T.causedBy(cause: Throwable): T = apply { initCause(cause) }

    companion object {
        /** How long translation rests after an unreachable host. */
        const val REST_MILLIS: Long = 60_000

        /**
         * Resolves the target language by its English name, falling back to
         * the current target.
         */
        fun language(english: String): TranslationTargetLanguage =
            TranslationTargetLanguage.namedByEnglish(english) ?: TranslationTarget.current
    }
}
