package com.bradania.zotero.ai

import com.bradania.zotero.translation.TranslationSelectionText

/**
 * An order-of-magnitude token estimate for an offloaded run, shown before the user spends it.
 */
object OwnKeyEstimate {

    /** Output tokens estimated per input token. */
    const val OUTPUT_PER_INPUT = 1.4

    /** Instruction tokens added per translation unit. */
    const val PROMPT_TOKENS_PER_UNIT = 250

    const val CARD_TOKENS = 2_000

    fun translationTokens(texts: List<String>): Int {
        val input = texts.sumOf { TranslationSelectionText.estimatedTokens(it) }
        // Two texts totalling 1,000 tokens give 1,000 + 1,400 + 2 × 250 = 2,900.
        val output = (input * OUTPUT_PER_INPUT).toInt()
        val prompts = texts.size * PROMPT_TOKENS_PER_UNIT
        return input + output + prompts
    }

    fun organizeTokens(notes: List<OwnNote>): Int {
        // Integer division: 0 to 23 notes give 2 windows, 24 give 3.
        val windows = (notes.size / 24) + 2
        val mapInput = notes.sumOf {
            // Each note is clipped to 280 characters and its quote to 100, plus 20 per note; the
            // sum is then counted twice.
            PromptBudget.tokens(it.note.take(280)) +
                PromptBudget.tokens((it.quote ?: "").take(100)) + 20
        }
        return mapInput * 2 + windows * 400
    }

    /** Below 10,000 rounds to the nearest hundred (at least 100), otherwise to the nearest thousand. */
    fun rounded(tokens: Int): Int = when {
        // For example, 30 → 100, 149 → 100, 150 → 200, and 12,499 → 12,000.
        tokens < 10_000 -> maxOf(100, ((tokens + 50) / 100) * 100)
        else -> ((tokens + 500) / 1_000) * 1_000
    }
}
