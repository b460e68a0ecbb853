package com.bradania.zotero.ai

import com.bradania.zotero.translation.LlamaTranslator
import java.util.concurrent.CancellationException

/**
 * A neutral text-generation failure; the thrown cause is preserved.
 */
class TextGenerationException(
    val reason: Reason,
    cause: Throwable? = null,
) : Exception(reason.name, cause) {
    enum class Reason { UNAVAILABLE, PROMPT_TOO_LONG, FAILED, REFUSED }
    companion object {
        // Adopts a translator failure into a neutral reason, preserving the cause. Cancellation and an
        // existing TextGenerationException pass through; llama's PromptTooLong becomes PROMPT_TOO_LONG
        // and any other Exception becomes FAILED.
        internal inline fun <T> fromTranslator(block: () -> T): T = try {
            block()
        } catch (cancellation: CancellationException) {
            throw cancellation
        } catch (existing: TextGenerationException) {
            throw existing
        } catch (ptl: LlamaTranslator.PromptTooLong) {
            throw TextGenerationException(Reason.PROMPT_TOO_LONG, ptl)
        } catch (other: Exception) {
            val adopted = TextGenerationException(Reason.FAILED, other)
            throw adopted
        }
    }
}
