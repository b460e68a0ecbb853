package com.bradania.zotero.translation

import java.io.ByteArrayOutputStream
import java.text.BreakIterator
import java.util.Locale
import java.util.concurrent.CancellationException

/**
 * Greedy chat generation through llama.cpp's C API (`bradania_llama`, reached
 * through [LlamaRuntime]).
 *
 * • the prompt is decoded in bounded chunks, reusing the prefix the context
 *   already holds where that is allowed;
 * • generation holds at most [TranslationDecoding.outputLimit] tokens of the
 *   source's token count;
 * • the stream is watched for repetition ([TranslationDecoding.repetition]),
 *   which closes it and trims the span.
 *
 * Translation, glossary and plain completion share this machinery.
 */
class LlamaTranslator private constructor(
    private val model: Long,
    private val ctx: Long,
    /** The model's id; by default the model file's name. */
    val modelID: String,
    private val reusesPromptPrefix: Boolean,
) : AutoCloseable, TranslationUnitRun.Engine {

    /** Raised when the prompt alone would fill the context. */
    class PromptTooLong : Failure("the prompt alone would fill the context")

    open class Failure(message: String) : Exception(message)

    /**
     * Why generation stopped without reaching an end-of-generation token.
     * [wire] is the lowercase name.
     */
    enum class StopReason {
        REPETITION,
        LENGTH;

        val wire: String
            get() = name.lowercase(Locale.ROOT)
    }

    /**
     * One greedy reply. A result is still a result when it stopped on
     * repetition or length; [stoppedBy] is null when the model ended it.
     *
     * [sourceTokens] is the token count of the source text.
     */
    data class Output(
        val text: String,
        val stoppedBy: StopReason? = null,
        val sourceTokens: Int = 0,
        /** The tokenizer's token count for this reply, EOS excluded. */
        val outputTokens: Int = 0,
        /** Wall time to the first generated token, prompt prefill included. */
        val firstTokenSeconds: Double = 0.0,
    )

    /** A piece of the prompt: template text, or system/user text. */
    data class PromptSegment(val text: String, val isTemplate: Boolean)

    private var closed = false

    // The token stream the context currently holds. Each call decodes only
    // past the common prefix with it; otherwise the context is cleared.
    private var cachedTokens = IntArray(0)

    private val vocabCount: Int by lazy { LlamaRuntime.vocabCount(model) }

    /** Token ids by the characters they contain: vocab walked (and
     *  detokenized) once per model, not once per logit step. */
    private val characterIndex: VocabularyByCharacter by lazy {
        val forbidden = TranslationTargetLanguage.ForbiddenHanzi.entries
        val listForbidden = LinkedHashMap<String, Set<Int>>(forbidden.size.coerceAtLeast(16))
        for (hanzi in forbidden) listForbidden[hanzi.key] = TranslationChecks.forbiddenHanzi(hanzi)
        val byList = HashMap<String, MutableList<Int>>()
        val byScript = HashMap<String, MutableList<Int>>()
        for (token in 0 until vocabCount) {
            val codePoints = String(LlamaRuntime.tokenToPiece(model, token), Charsets.UTF_8)
                .codePoints().toArray().toList()
            if (codePoints.isEmpty()) continue
            for ((key, chars) in listForbidden) {
                if (codePoints.any { it in chars }) byList.getOrPut(key) { mutableListOf() }.add(token)
            }
            codePoints.mapNotNull(TranslationChecks::scriptOf).toSet().forEach { byScript.getOrPut(it) { mutableListOf() }.add(token) }
        }
        VocabularyByCharacter(byList.mapValues { it.value.toIntArray() }, byScript.mapValues { it.value.toIntArray() })
    }

    /** Tokens that never stand for text, banned unless they end generation,
     *  and the strings of the user-defined ones, which source text is broken
     *  apart around before tokenizing. */
    private val specialIndex: SpecialVocabulary by lazy {
        val banned = mutableListOf<Int>()
        val literals = mutableListOf<String>()
        for (token in 0 until vocabCount) {
            val attr = LlamaRuntime.tokenAttr(model, token)
            if ((attr and NOT_TEXT) == 0) continue
            // Control tokens include EOT. Banning it would remove the only stop
            // signal.
            if (!LlamaRuntime.tokenIsEog(model, token)) banned += token
            if ((attr and ATTR_USER_DEFINED) != 0) {
                val text = String(LlamaRuntime.tokenToPiece(model, token), Charsets.UTF_8)
                // Single-character user tokens are kept as ordinary vocabulary.
                if (TranslationText.count(text) > 1) literals += text
            }
        }
        SpecialVocabulary(banned.toIntArray(), literals)
    }

    /**
     * Tokens the target forbids: those holding a character from the target's
     * forbidden hanzi list, and those in a script that is neither one of the
     * target's own nor one of the source's.
     */
    private fun bannedTokens(
        language: TranslationTargetLanguage,
        sourceScripts: Set<String>,
    ): IntArray {
        val vocabulary = characterIndex
        val own = TranslationChecks.ownScripts(language.script)
        val banned = mutableListOf<Int>()
        language.forbiddenHanzi?.let { vocabulary.byList[it.key]?.let { tokens -> banned.addAll(tokens.toList()) } }
        for ((script, tokens) in vocabulary.byScript) {
            if (script !in own && script !in sourceScripts) banned.addAll(tokens.toList())
        }
        return banned.toIntArray()
    }

    /**
     * One greedy translation of [text] into [target], each decoded piece
     * passed to [onPiece] as it arrives.
     */
    override fun translate(
        text: String,
        target: TranslationTargetLanguage,
        glossary: String?,
        addendum: String?,
        isCancelled: () -> Boolean,
        onPiece: (String) -> Unit,
    ): Output = generate(
        system = TranslationPrompt.instructions(
            target,
            glossary,
            TranslationInlineMath.carriesMarkers(text),
            addendum,
        ),
        user = text,
        target = target,
        isCancelled = isCancelled,
        onPiece = onPiece,
    )

    /** The token count of [text] alone, tokenized as prompt text. */
    override fun tokenCount(text: String): Int {
        check(!closed) { "translator is closed" }
        return textTokens(text).size
    }

    /** A glossary for [overview], generated under the target's bans. */
    fun glossary(overview: String, target: TranslationTargetLanguage): String =
        generate(TranslationPrompt.glossaryInstructions(target), overview, target).text

    /** A plain completion of [user] under [system], with no script bans. */
    fun complete(system: String, user: String, isCancelled: () -> Boolean = { false }): Output =
        generate(system, user, isCancelled = isCancelled)

    /**
     * (text, is_template) segments for the prompt — tokenised separately so
     * only the template's special tokens are parsed; parsing the whole prompt
     * as special would let a source span containing `<think>` or a chat
     * delimiter match the template's own special ids.
     *
     * Rendered by the model's own chat template, with slot markers in place
     * of the system and user text.
     */
    private fun promptSegments(system: String, user: String): List<PromptSegment> {
        val rendered = LlamaRuntime.chatPrompt(model, SYSTEM_SLOT, USER_SLOT)
        return Companion.promptSegments(rendered, system, user, LlamaRuntime.templateHasThinking(model))
    }

    private fun tokenize(text: String, parseSpecial: Boolean, addSpecial: Boolean): IntArray {
        if (text.isEmpty()) return IntArray(0)
        return LlamaRuntime.tokenizeEx(model, text, addSpecial, parseSpecial)
    }

    /** Source text with user-defined special strings broken apart first, so
     *  document text cannot tokenize into a special token's id. */
    private fun textTokens(text: String): IntArray {
        val pieces = piecesBreaking(specialIndex.literals, text)
        if (pieces.size == 1) return tokenize(text, parseSpecial = false, addSpecial = false)
        return pieces.map { tokenize(it, parseSpecial = false, addSpecial = false) }
            .fold(IntArray(0)) { acc, part -> acc + part }
    }

    private fun tokenize(segments: List<PromptSegment>): IntArray =
        segments.foldIndexed(IntArray(0)) { i, acc, segment ->
            acc + if (segment.isTemplate) tokenize(segment.text, true, i == 0)
            else textTokens(segment.text)
        }

    /** The prompt exactly as generation tokenizes it. */
    fun promptTokens(system: String, user: String): IntArray {
        check(!closed) { "translator is closed" }
        return tokenize(promptSegments(system, user))
    }

    /**
     * The tokenisation a prompt builder might reach for: one string, parsed
     * as special everywhere. Kept so a probe can prove two framings diverge
     * — source text spelling a template marker must change the token stream
     * under it, never pass for it.
     */
    fun promptTokensParsingSpecialEverywhere(system: String, user: String): IntArray {
        check(!closed) { "translator is closed" }
        return tokenize(
            promptSegments(system, user).joinToString(separator = "") { it.text },
            parseSpecial = true,
            addSpecial = true,
        )
    }

    /** The special token ids the sampler never selects, with their strings. */
    fun bannedSpecialTokens(): List<Pair<Int, String>> {
        check(!closed) { "translator is closed" }
        return specialIndex.banned.map { it to
            String(LlamaRuntime.tokenToPiece(model, it), Charsets.UTF_8) }
    }

    /**
     * Decodes the prompt, then generates greedily until an end-of-generation
     * token, the output limit, the end of the context, or a repetition.
     */
    private fun generate(
        system: String,
        user: String,
        target: TranslationTargetLanguage? = null,
        isCancelled: () -> Boolean = { false },
        onPiece: (String) -> Unit = {},
    ): Output {
        check(!closed) { "translator is closed" }
        val started = System.nanoTime()
        // Truncate to 6000 characters first, then normalize.
        val boundedUser = TranslationModelInput.normalized(
            prefixCharacters(user, 6000),
        )
        val prompt = tokenize(promptSegments(system, boundedUser))
        if (prompt.isEmpty()) throw Failure("the prompt tokenized to nothing")
        if (prompt.size > 1792) throw PromptTooLong()

        // Keep the prefix the context shares with this prompt; without one,
        // start from an empty context.
        var reusable = if (reusesPromptPrefix) TranslationDecoding.reusablePrefix(cachedTokens, prompt) else 0
        if (reusable > 0 && !LlamaRuntime.memorySeqRm(ctx, reusable, -1)) {
            reusable = 0
        }
        if (reusable == 0) {
            LlamaRuntime.memoryClear(ctx)
        }
        cachedTokens = prompt.copyOfRange(0, reusable)

        // The rest of the prompt is decoded in chunks of at most 512 tokens,
        // with logits requested for the final chunk only.
        for (range in TranslationDecoding.promptChunks(reusable, prompt.size, 512)) {
            val tokens = prompt.copyOfRange(range.first, range.last + 1)
            val isFinal = range.last + 1 == prompt.size
            if (LlamaRuntime.decode(ctx, tokens, range.first, isFinal) != 0) {
                cachedTokens = IntArray(0)
                throw Failure("llama_decode failed on the prompt")
            }
            cachedTokens += tokens
        }
        LlamaRuntime.synchronize(ctx)

        val sourceTokens = textTokens(boundedUser)
        val maxTokens = TranslationDecoding.outputLimit(sourceTokens.size)

        val scripts = TranslationChecks.scriptsIn(boundedUser)
        val forbidden = if (target == null) IntArray(0) else bannedTokens(target, scripts)
        // Special tokens are banned whatever the target.
        val ban = forbidden + specialIndex.banned

        var id = prompt.size
        val emitted = ArrayList<Int>(maxTokens)
        // Generated text accumulates as BYTES: a multibyte character can span
        // tokens, and decoding the pieces one at a time would replace its
        // halves with U+FFFD. The partial bytes wait until a later token
        // completes them.
        var pending = ByteArray(0)
        val text = StringBuilder()
        var firstTokenNanos = 0L
        var returned = false
        // A token picked by a rewind, used in place of sampling on the next step.
        var pendingIntercept: Int? = null
        // When a token that is not valid UTF-8 on its own starts a character,
        // its logits are kept: if the finished character is forbidden, the
        // context is rewound there and the next best token is taken instead.
        var rewind: Rewind? = null

        // The context holds 2048 tokens.
        while (emitted.size < maxTokens && id < 2047) {
            if (isCancelled()) throw CancellationException("translation cancelled")

            val adopted: Int
            if (pendingIntercept != null) {
                adopted = pendingIntercept
                pendingIntercept = null
            } else {
                val rawLogits = LlamaRuntime.logits(ctx, vocabCount) ?: run {
                    cachedTokens = IntArray(0)
                    throw Failure("llama.cpp returned no logits")
                }
                adopted = TranslationDecoding.greedy(rawLogits, ban)
                if (
                    forbidden.isNotEmpty() && pending.isEmpty() &&
                    TranslationDecoding.utf8OrNull(LlamaRuntime.tokenToPiece(model, adopted)) == null
                ) {
                    rewind = Rewind(
                        logits = rawLogits,
                        position = id,
                        generatedCount = emitted.size,
                        cachedCount = cachedTokens.size,
                        banned = mutableListOf(adopted),
                    )
                }
            }
            val next = adopted
            if (firstTokenNanos == 0L) firstTokenNanos = System.nanoTime() - started

            if (LlamaRuntime.tokenIsEog(model, next)) {
                returned = true
                break
            }
            emitted += next
            pending += LlamaRuntime.tokenToPiece(model, next)
            val decoded = TranslationDecoding.utf8OrNull(pending)
            if (decoded != null) {
                if (target != null && rewind != null &&
                    rewind.banned.size <= MAX_REWINDS_PER_CHARACTER &&
                    decoded.codePoints().anyMatch { TranslationChecks.isForbidden(it, target, scripts) }
                ) {
                    val pointWindow = rewind
                    if (LlamaRuntime.memorySeqRm(ctx, pointWindow.position, -1)) {
                        id = pointWindow.position
                        emitted.subList(pointWindow.generatedCount, emitted.size).clear()
                        cachedTokens = cachedTokens.copyOfRange(0, pointWindow.cachedCount)
                        pending = ByteArray(0)
                        val replacement = TranslationDecoding.greedy(pointWindow.logits, pointWindow.banned.toIntArray())
                        if (TranslationDecoding.utf8OrNull(LlamaRuntime.tokenToPiece(model, replacement)) == null) {
                            pointWindow.banned += replacement
                        } else {
                            rewind = null
                        }
                        pendingIntercept = replacement
                        continue
                    }
                }
                text.append(decoded)
                onPiece(decoded)
                pending = ByteArray(0)
                rewind = null
            }

            // A repetition ends generation; the reply keeps the repeated
            // tail's first occurrence only.
            TranslationDecoding.repetition(emitted.toIntArray(), sourceTokens)?.let { repetition ->
                val cut = emitted.size - (repetition.repeats - 1) * repetition.period
                val kept = emitted.subList(0, cut)
                val output = detokenize(kept)
                return Output(
                    output,
                    StopReason.REPETITION,
                    sourceTokens = sourceTokens.size,
                    outputTokens = cut,
                    firstTokenSeconds = firstTokenNanos / 1e9,
                )
            }

            // Feed the token back so the next step has its logits.
            id++
            val accepted = LlamaRuntime.decode(ctx, intArrayOf(next), id - 1, true)
            if (accepted != 0) {
                cachedTokens = IntArray(0)
                throw Failure("llama_decode failed while generating")
            }
            cachedTokens += next
        }

        val hitWallOrEog = returned
        val output = text.toString()
        return Output(
            output,
            stoppedBy = if (hitWallOrEog) null else StopReason.LENGTH,
            sourceTokens = sourceTokens.size,
            outputTokens = emitted.size,
            firstTokenSeconds = firstTokenNanos / 1e9,
        )
    }

    private class SpecialVocabulary(
        val banned: IntArray,
        val literals: List<String>,
    )

    private class VocabularyByCharacter(
        val byList: Map<String, IntArray>,
        val byScript: Map<String, IntArray>,
    )

    private class Rewind(
        val logits: FloatArray,
        val position: Int,
        val generatedCount: Int,
        val cachedCount: Int,
        val banned: MutableList<Int>,
    )

    private fun detokenize(tokens: List<Int>): String {
        val bytes = ByteArrayOutputStream()
        for (t in tokens) bytes.write(LlamaRuntime.tokenToPiece(model, t))
        return String(bytes.toByteArray(), Charsets.UTF_8).trimEnd()
    }

    override fun close() {
        if (closed) return
        closed = true
        LlamaRuntime.contextFree(ctx)
        LlamaRuntime.modelFree(model)
    }

    companion object {
        const val ALL_GPU_LAYERS = 99

        const val SHIM_API = 2

        // llama_token_attr bit values.
        const val ATTR_UNKNOWN = 1 shl 0
        const val ATTR_UNUSED = 1 shl 1
        const val ATTR_CONTROL = 1 shl 3
        const val ATTR_USER_DEFINED = 1 shl 4

        /** Attributes of tokens that never stand for document text. */
        const val NOT_TEXT = ATTR_UNKNOWN or ATTR_UNUSED or ATTR_CONTROL or ATTR_USER_DEFINED

        /** How many tokens a rewind may ban for one character before the
         *  character is kept as it is. */
        const val MAX_REWINDS_PER_CHARACTER = 8

        /** The first [count] user-perceived characters of [text]. */
        internal fun prefixCharacters(text: String, count: Int): String {
            if (text.length <= count) return text
            val boundaries = BreakIterator.getCharacterInstance()
            boundaries.setText(text)
            var end = 0
            repeat(count) {
                end = boundaries.next()
                if (end == BreakIterator.DONE) return text
            }
            return text.substring(0, end)
        }

        /**
         * Loads the model at [modelPath] with [gpuLayers] layers offloaded
         * ([ALL_GPU_LAYERS] for all of them), trying again while
         * [LlamaRuntime.fallBack] offers a fallback.
         *
         * [reusesPromptPrefix] lets a prompt reuse the prefix the context
         * already holds.
         */
        fun open(
            modelPath: String,
            modelID: String = modelPath.substringAfterLast('\\').substringAfterLast('/'),
            gpuLayers: Int = ALL_GPU_LAYERS,
            reusesPromptPrefix: Boolean = true,
        ): LlamaTranslator {
            if (!LlamaRuntime.available) {
                throw Failure("bradania_llama is not loadable")
            }
            while (true) {
                try {
                    return openOnce(modelPath, modelID, gpuLayers, reusesPromptPrefix)
                } catch (failure: Failure) {
                    if (LlamaRuntime.fallBack()) continue
                    throw failure
                }
            }
        }

        /** One attempt: the model, then a 2048-token context on all but two
         *  processors (at least two). */
        private fun openOnce(
            modelPath: String,
            modelID: String,
            gpuLayers: Int,
            reusesPromptPrefix: Boolean,
        ): LlamaTranslator {
            LlamaRuntime.backendInit()
            val model = LlamaRuntime.modelLoad(modelPath, gpuLayers)
            if (model == 0L) throw Failure("could not load $modelPath")
            val workers = Math.max(2, Runtime.getRuntime().availableProcessors() - 2)
            val ctx = LlamaRuntime.contextNew(model, 2048, 512, workers)
            if (ctx == 0L) {
                LlamaRuntime.modelFree(model)
                throw Failure("could not make a context for $modelPath")
            }
            return LlamaTranslator(model, ctx, modelID, reusesPromptPrefix)
        }

        const val SYSTEM_SLOT = "BRADANIA-SYSTEM-SLOT"
        const val USER_SLOT = "BRADANIA-USER-SLOT"

        /** ChatML with slot markers, for templates that cannot be cut. */
        const val CHAT_ML_SLOTS = "<|im_start|>system\n$SYSTEM_SLOT<|im_end|>\n" +
            "<|im_start|>user\n$USER_SLOT<|im_end|>\n<|im_start|>assistant\n"

        /** Substitute the user into the RENDERED template, never into the
         *  source: a span containing `<|im_start|>system` must stay inside
         *  the user's turn in the token stream.
         *
         *  A rendered template that cannot be cut at its slots is replaced
         *  by [CHAT_ML_SLOTS]. */
        fun promptSegments(
            rendered: String?,
            system: String,
            user: String,
            closesThinking: Boolean,
        ): List<PromptSegment> {
            rendered?.let { fromRendered(it, system, user, closesThinking) }?.let { return it }
            return fromRendered(CHAT_ML_SLOTS, system, user, closesThinking) ?: emptyList()
        }

        private fun fromRendered(
            rendered: String,
            system: String,
            user: String,
            closesThinking: Boolean,
        ): List<PromptSegment>? {
            val s = rendered.indexOf(SYSTEM_SLOT)
            if (s < 0) return null
            val afterSystem = s + SYSTEM_SLOT.length
            val u = rendered.indexOf(USER_SLOT, afterSystem)
            if (u < 0) return null
            val afterUser = u + USER_SLOT.length
            // One occurrence of each slot, system first.
            if (rendered.indexOf(SYSTEM_SLOT, afterSystem) >= 0) return null
            if (rendered.indexOf(USER_SLOT, afterUser) >= 0) return null
            val prefix = rendered.substring(0, s)
            if (prefix.contains(USER_SLOT)) return null
            // A template with thinking gets an empty, closed reasoning block.
            val suffix = rendered.substring(afterUser) + if (closesThinking) "<think>\n\n</think>\n\n" else ""
            return listOf(
                PromptSegment(prefix, isTemplate = true),
                PromptSegment(system, isTemplate = false),
                PromptSegment(rendered.substring(afterSystem, u), isTemplate = true),
                PromptSegment(user, isTemplate = false),
                PromptSegment(suffix, isTemplate = true),
            )
        }

        /** [text] cut right after the first code point of the earliest
         *  literal, again and again, so no piece holds a literal whole. */
        fun piecesBreaking(literals: List<String>, text: String): List<String> {
            if (literals.isEmpty() || text.isEmpty()) return listOf(text)
            val out = mutableListOf<String>()
            var rest = text
            while (true) {
                val cuts = literals.mapNotNull { literal ->
                    rest.indexOf(literal).takeIf { it >= 0 }
                }
                val cut = cuts.minOrNull() ?: break
                val end = cut + Character.charCount(rest.codePointAt(cut))
                out += rest.substring(0, end)
                rest = rest.substring(end)
            }
            out += rest
            return out
        }
    }
}
