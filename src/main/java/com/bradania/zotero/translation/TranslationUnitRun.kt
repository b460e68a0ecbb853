package com.bradania.zotero.translation

import java.util.concurrent.CancellationException

/**
 * The whole Translate step for one selected region -- mask round trip, generation,
 * an unmasked fallback, one asked-again, and, when a selection won't fit the context,
 * pieces -- with every decision in it.
 */
class TranslationUnitRun(private val engine: Engine) {

    interface Engine {
        /** Tokens this text takes in the prompt. */
        fun tokenCount(text: String): Int

        fun translate(
            text: String,
            target: TranslationTargetLanguage,
            glossary: String? = null,
            addendum: String? = null,
            isCancelled: () -> Boolean = { false },
            onPiece: (String) -> Unit = {},
        ): LlamaTranslator.Output
    }

    /**
     * What to translate, in both forms. [maskedText] is what the model sees -- the
     * selection with its inline maths masked -- and [text] is the readable text it
     * stands for, the one the checks and the asked-again compare against.
     * [masks] can stay empty when the selection has no maths.
     *
     * [unmaskedFallback] is whether a masked reading that lost a marker or came back
     * empty is translated again from [text] without masks. Without it the part read
     * before the masked reading broke off is kept.
     *
     * [asksAgain] is whether this run may spend its one asked-again.
     */
    class Request(
        val text: String,
        val maskedText: String = text,
        val masks: List<String> = emptyList(),
        val target: TranslationTargetLanguage,
        val glossary: String? = null,
        val unmaskedFallback: Boolean = true,
        val asksAgain: Boolean = true,
    ) {
        val isMasked: Boolean get() = masks.isNotEmpty()

        companion object {
            // This leaves the unmasked fallback and the asked-again on by default.
            fun of(unit: ReadingTranslationUnit, target: TranslationTargetLanguage, glossary: String?) = Request(
                text = unit.text,
                maskedText = unit.maskedText,
                masks = unit.mathMasks.map { it.text },
                target = target,
                glossary = glossary,
            )

            private val MARKER = Regex("""⟦(\p{Nd}{1,2})⟧""")

            /**
             * Text that arrived whole, for a caller that has only the string. The mask
             * list travels with it, written as inline markers straight in the text.
             *
             * A sequence numbered 1..n in print form is taken as it stands. Any other
             * sequence of at most 20 markers is renumbered in order of appearance, each
             * original marker becoming its own mask.
             */
            fun received(sourceText: String, target: TranslationTargetLanguage, glossary: String?): Request {
                val found = MARKER.findAll(sourceText).toList()
                // With no markers, or more than 20, the text goes to the model as it stands with
                // no masks.
                if (found.isEmpty() || found.size > 20) return Request(sourceText, target = target, glossary = glossary, unmaskedFallback = false)

                val numbers = found.map { it.groupValues[1].toIntOrNull() ?: -1 }
                // The numbers must be exactly 1..n in some order, so "⟦2⟧ a ⟦1⟧" qualifies. A
                // repeated or missing number, or the -1 from an unparsable group, fails this test.
                val wellFormed = numbers.sorted() == (1..found.size).toList()
                val printForm = wellFormed && found.all { it.value == marker(it) }
                if (printForm) return Request(
                    text = sourceText,
                    maskedText = sourceText,
                    masks = (1..found.size).map(TranslationInlineMath::marker),
                    target = target, glossary = glossary,
                    unmaskedFallback = false,
                )

                val masked = StringBuilder(sourceText)
                // Replacing from the last match backwards keeps the earlier match ranges valid
                // while marker lengths change. position counts from the end, so the k-th marker in
                // reading order becomes marker k. For example, "⟦7⟧ x ⟦7⟧" becomes "⟦1⟧ x ⟦2⟧"
                // with masks ["⟦7⟧", "⟦7⟧"], so duplicates turn into separate masks.
                found.asReversed().forEachIndexed { position, match ->
                    masked.replace(match.range.first, match.range.last + 1, TranslationInlineMath.marker(found.size - position))
                }
                return Request(
                    text = sourceText,
                    maskedText = masked.toString(),
                    masks = found.map { it.value },
                    target = target, glossary = glossary,
                    unmaskedFallback = false,
                )
            }

            private fun marker(match: MatchResult) =
                TranslationInlineMath.marker(match.groupValues[1].toIntOrNull() ?: -1)
        }
    }

    /**
     * What the asked-again turned on: a repetition loop in the first reading, or
     * markup the reading invented for a source that carries no maths.
     */
    enum class AskedAgain { LOOP, PLAIN_MATH }

    data class Result(
        val text: String,
        val stoppedBy: LlamaTranslator.StopReason? = null,
        val rejection: TranslationChecks.Rejection? = null,
        val restoredMarkers: Boolean = false,
        val lostMarker: Boolean = false,
        val pieces: Int = 1,
        val askedAgain: AskedAgain? = null,
        /** Model calls spent on this region, the asked-again included. */
        val generations: Int = 0,
        /** From the first model call that reported one. */
        val firstTokenSeconds: Double? = null,
    ) {
        val isTranslation get() = text.isNotEmpty() && rejection == null
    }

    private companion object {
        const val STAND_IN_FIRST = '\uFDD0'
        const val STAND_IN_LAST = '\uFDEF'

        /**
         * Index 0 maps to U+FDD0, and each further mask takes the next character.
         */
        fun standIn(index: Int) = (STAND_IN_FIRST + index).toString()
    }

    /**
     * Run the translate flow. [onText] is handed the model's output so far, restored
     * for display and with the pieces already done ahead of it.
     */
    fun run(
        request: Request,
        isCancelled: () -> Boolean = { false },
        onText: (String) -> Unit = {},
    ): Result {
        /** Model calls made, one per piece of every pass. */
        var generations = 0
        var firstTokenSeconds: Double? = null
        /** The most pieces any pass was split into. */
        var pieceCount = 1

        /**
         * When a mask itself carries markers, the model is shown private-use stand-ins
         * in place of the masks, provided the text holds none of those characters already.
         */
        val standIns = request.masks.any { TranslationInlineMath.carriesMarkers(it) } &&
            request.text.none { it in STAND_IN_FIRST..STAND_IN_LAST }

        /** Swaps every stand-in back for the mask it stands for. */
        fun putBack(text: String): String {
            if (!standIns) return text
            var restored = text
            request.masks.forEachIndexed { index, mask ->
                restored = restored.replace(standIn(index), mask)
            }
            return restored
        }

        val modelMasks = if (!standIns) request.masks else request.masks.indices.map { standIn(it) }
        val modelInput = TranslationUnitPayload.modelInput(request.maskedText, modelMasks)
        val pieceJoiner = TranslationSelectionText.joiner(request.target.script)
        // With no masks the unmasked pass is the only way to get any text, so the flag is ignored
        // then.
        val plainFallback = request.unmaskedFallback || request.masks.isEmpty()

        /**
         * What one pass of the piece worker turned up. [text] is the whole reading when
         * every piece kept its markers and read to something; [partial] is what was read
         * on the way to the piece that broke off. [stopped] is the stop reason of the
         * piece that ended the reading.
         */
        class Run(val text: String?, val stopped: LlamaTranslator.StopReason?, val partial: String)

        /** Translates [chunk] piece by piece, each piece carrying the ones done before it. */
        fun runPieces(chunk: TranslationSelectionText.Chunk, sourceText: String, plainMath: Boolean, priorAddendum: String?): Run {
            val pieces = TranslationSelectionText.pieces(chunk, engine.tokenCount(chunk.maskedText))
            pieceCount = maxOf(pieceCount, pieces.size)
            val addendum = TranslationRetry.addendum(priorAddendum, sourceText, plainMath)
            var done = ""
            for (piece in pieces) {
                // Cancellation throws between pieces instead of returning the pieces done.
                if (isCancelled()) throw CancellationException("translation cancelled")
                // The first piece carries nothing, so the joined text never starts with a joiner.
                val carried = if (done.isEmpty()) "" else done + pieceJoiner
                generations++
                val streamed = StringBuilder()
                val piecewise = engine.translate(
                    piece.maskedText,
                    request.target,
                    request.glossary,
                    addendum,
                    isCancelled,
                ) {
                    streamed.append(it)
                    val restored = if (piece.masks.isEmpty()) streamed.toString()
                    else TranslationInlineMath.restore(streamed.toString(), piece.masks).text
                    onText(putBack(carried + restored))
                }
                // Only a non-null value fills this, so a later call can supply it if earlier ones
                // reported none.
                if (firstTokenSeconds == null) firstTokenSeconds = piecewise.firstTokenSeconds
                val response = TranslationInlineMath.trimmed(
                    TranslationInlineMath.restoreTracking(piecewise.text, piece.masks),
                )
                // A lost marker or an empty piece ends the whole pass with no text. The partial
                // still carries this piece's restored output after the pieces already done.
                if (response.missing != 0 || response.text.isEmpty()) {
                    return Run(text = null, stopped = null, partial = carried + response.text)
                }
                done = carried + response.text
                // A stop reason ends the pass with what has been read so far, so later pieces are
                // never translated.
                if (piecewise.stoppedBy != null) return Run(text = done, stopped = piecewise.stoppedBy, partial = done)
            }
            return Run(text = done, stopped = null, partial = done)
        }

        var addendum: String? = null
        var askedAgain: AskedAgain? = null
        var plainMath = false
        var stoppedBy: LlamaTranslator.StopReason? = null
        var restoredMarkers = false
        var lostMarker = false
        var partial: String? = null
        var text = ""

        /** A second pass runs only when the first one looped or invented markup. */
        for (attempt in 0 until 2) {
            if (modelInput.isMasked) {
                val masked = runPieces(
                    TranslationSelectionText.Chunk.masked(modelInput.text, modelInput.masks),
                    request.maskedText,
                    plainMath,
                    addendum,
                )
                // Each attempt overwrites these fields so the second pass inherits nothing from
                // the first. lostMarker is never cleared, so it records a loss in either attempt.
                if (masked.text != null) {
                    text = masked.text
                    stoppedBy = masked.stopped
                    restoredMarkers = true
                    partial = null
                } else {
                    partial = masked.partial
                    restoredMarkers = false
                    stoppedBy = null
                    text = ""
                    lostMarker = true
                }
            } else {
                restoredMarkers = false
                stoppedBy = null
                text = ""
                partial = null
            }

            var sourceText = request.maskedText
            if (text.isEmpty() && plainFallback) {
                sourceText = request.text
                val plain = runPieces(TranslationSelectionText.Chunk.plain(TranslationUnitPayload.plainModelInput(request.text)), request.text, plainMath, addendum)
                text = plain.text ?: ""
                stoppedBy = if (plain.text != null) plain.stopped else null
            }

            // The second attempt always stops here, which caps the asked-again at one.
            if (attempt > 0 || !request.asksAgain || isCancelled()) break
            // Both checks read the restored, trimmed text, which is not the model's masked form.
            val unfinished = TranslationText.trimmed(putBack(text))
            if (TranslationChecks.repetition(unfinished, request.text) != null) {
                addendum = TranslationRetry.addendum(TranslationRetry.LADDER[0])
                askedAgain = AskedAgain.LOOP
            } else {
                /** Invented markup asks again only when the source carries no maths. */
                if (TranslationMathFidelity.carriesMath(sourceText) || !TranslationChecks.carriesInventedMarkup(request.text, unfinished)) break
                askedAgain = AskedAgain.PLAIN_MATH
                // plainMath feeds the addendum that each pass of the next attempt builds.
                plainMath = true
            }
        }

        // The partial reading is used only when the masked reading broke off and no unmasked pass
        // ran. If the unmasked pass ran and failed, the result is empty instead.
        val reading = if (text.isEmpty() && !plainFallback && partial != null) partial else text
        val output = TranslationText.trimmed(putBack(reading))
        // An empty output carries no rejection, and isTranslation is false for it anyway.
        return Result(
            text = output,
            stoppedBy = stoppedBy,
            rejection = if (output.isEmpty()) null else TranslationChecks.rejection(request.text, output),
            restoredMarkers = restoredMarkers,
            lostMarker = lostMarker,
            pieces = pieceCount,
            askedAgain = askedAgain,
            generations = generations,
            firstTokenSeconds = firstTokenSeconds,
        )
    }
}
