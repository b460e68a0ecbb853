package com.bradania.zotero.translation

import java.nio.ByteBuffer
import java.nio.charset.CharacterCodingException
import java.nio.charset.CodingErrorAction
import kotlin.text.Charsets

/**
 * The decisions around decoding that do not need a loaded model:
 * how the sampler chooses the next token, how a prompt is pieced together,
 * whether a fragment is valid UTF-8, and how long a translation may run.
 *
 * Everything here is a pure function so it can be exercised without a device or a
 * model file.
 */
object TranslationDecoding {
    /** The context window (`n_ctx`). */
    const val CONTEXT_SIZE: Int = 2048

    /** Longest candidate accepted for translation. */
    const val MAX_INPUT_CHARACTERS: Int = 6_000

    /** Logical batch for prompt ingestion. */
    const val BATCH_SIZE: Int = 512

    /* ---------- sampling ---------- */

    /**
     * The greedy token: the highest unbanned logit, first-wins on ties, since every
     * comparison is a strict `>`. Banned ids are overwritten in [logits].
     */
    fun greedy(logits: FloatArray, banned: IntArray = IntArray(0)): Int {
        // Ids outside the logits range are skipped rather than thrown on. The caller's array is
        // changed in place, so it cannot be reused for another pick.
        for (id in banned) if (id in logits.indices) logits[id] = Float.NEGATIVE_INFINITY

        // If every logit is negative infinity or NaN, no strict comparison succeeds and id 0 is
        // returned.
        var best = 0
        var bestValue = Float.NEGATIVE_INFINITY
        for (id in logits.indices) {
            if (logits[id] > bestValue) {
                best = id
                bestValue = logits[id]
            }
        }
        return best
    }

    /* ---------- UTF-8 ---------- */

    /**
     * Decode [bytes] as UTF-8, or null when they are not valid UTF-8 on their own.
     *
     * A token can carry only part of a character, so a caller can hold such bytes
     * until they form a complete sequence.
     */
    fun utf8OrNull(bytes: ByteArray): String? = try {
        // A new decoder each call keeps no state between fragments. REPORT makes a truncated
        // trailing sequence throw instead of decoding to a replacement character.
        Charsets.UTF_8.newDecoder()
            .onMalformedInput(CodingErrorAction.REPORT)
            .onUnmappableCharacter(CodingErrorAction.REPORT)
            .decode(ByteBuffer.wrap(bytes))
            .toString()
    } catch (_: CharacterCodingException) {
        null
    }

    /* ---------- budget ---------- */

    const val OUTPUT_TOKENS_PER_SOURCE_TOKEN: Int = 3
    /**
     * 0 source tokens allow 128 output tokens, 100 allow 428, and 299 would allow 1025, which is
     * capped to 1024.
     */
    const val OUTPUT_TOKEN_MARGIN: Int = 128

    /** Upper bound on generated tokens, whatever the source length. */
    const val MAX_OUTPUT_TOKENS: Int = 1024

    /** The generation cap for a source of [sourceTokens] tokens. */
    fun outputLimit(sourceTokens: Int): Int =
        (sourceTokens * OUTPUT_TOKENS_PER_SOURCE_TOKEN + OUTPUT_TOKEN_MARGIN).coerceAtMost(MAX_OUTPUT_TOKENS)

    /**
     * The part of [cached] that a new [prompt] can reuse rather than re-evaluate:
     * their common prefix, capped one token short of the prompt's end so at least
     * one prompt token is always decoded.
     */
    fun reusablePrefix(cached: IntArray, prompt: IntArray): Int {
        // With cached [1,2,3] and prompt [1,2,3], the common prefix is 3 but 2 is returned, so the
        // last prompt token is decoded again. An empty prompt gives 0.
        var common = 0
        val limit = minOf(cached.size, prompt.size)
        while (common < limit && cached[common] == prompt[common]) common++
        return common.coerceAtMost((prompt.size - 1).coerceAtLeast(0))
    }

    /**
     * The prompt as contiguous decode spans: the `[start, count)` range cut into
     * [batchSize] chunks. [start] lets cached prefix positions skip decoding.
     * Empty when the range or the batch size is invalid.
     */
    fun promptChunks(start: Int = 0, count: Int, batchSize: Int): List<IntRange> =
        if (count <= start || start < 0 || batchSize <= 0) emptyList()
        else (start until count step batchSize).map { s -> s until minOf(s + batchSize, count) }

    /* ---------- repetition ---------- */

    const val MINIMUM_REPETITION_SPAN: Int = 32
    const val MAX_REPETITION_PERIOD: Int = 128
    const val MINIMUM_OUTPUT_ROOM: Int = 256

    /** A block of [period] tokens repeated [repeats] times back to back. */
    data class Repetition(val period: Int, val repeats: Int)

    /**
     * The shortest block ending [tokens] that is repeated back to back at least
     * three times over at least [MINIMUM_REPETITION_SPAN] tokens, or null.
     * A block that [source] already repeats as often is not reported.
     */
    fun repetition(tokens: IntArray, source: IntArray = IntArray(0)): Repetition? {
        val n = tokens.size
        if (n < MINIMUM_REPETITION_SPAN) return null

        /**
         * Periods are tried shortest first, so the smallest looping block is reported. The n / 3
         * cap guarantees three whole copies can fit.
         */
        for (period in 1..minOf(MAX_REPETITION_PERIOD, n / 3)) {
            var repeats = 1
            // Each earlier block, walking back from the end, is compared against the final block
            // until one differs.
            while ((repeats + 1) * period <= n &&
                equalRegions(tokens, n - period, tokens, n - (repeats + 1) * period, period)
            ) {
                repeats++
            }
            // A period of 4 seen 8 times spans 32 tokens and counts. A period of 2 seen 10 times
            // spans only 20 and does not.
            if (repeats >= 3 && repeats * period >= MINIMUM_REPETITION_SPAN) {
                // A run the source itself contains is copied content, not a loop.
                val block = tokens.copyOfRange(n - period, n)
                // Longer periods are still tried after a block the source explains.
                if (runLength(block, source) >= repeats) continue
                return Repetition(period, repeats)
            }
        }
        return null
    }

    /** The longest back-to-back run of [block] anywhere in [tokens]. */
    fun runLength(block: IntArray, tokens: IntArray): Int {
        val period = block.size
        if (period == 0 || tokens.size < period) return 0
        var longest = 0
        var i = 0
        while (i + period <= tokens.size) {
            var repeats = 0
            var at = i
            while (at + period <= tokens.size && equalRegions(tokens, at, block, 0, period)) {
                repeats++
                at += period
            }
            longest = maxOf(longest, repeats)
            // The scan moves on by one token, since a longer run can begin inside an earlier match.
            i += 1
        }
        return longest
    }

    private fun equalRegions(first: IntArray, a: Int, second: IntArray, b: Int, length: Int): Boolean {
        for (i in 0 until length) if (first[a + i] != second[b + i]) return false
        return true
    }
}
