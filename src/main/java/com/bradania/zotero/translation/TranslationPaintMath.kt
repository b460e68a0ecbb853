package com.bradania.zotero.translation

/** Math checks at the point of paint. */
object TranslationPaintMath {
    /**
     * Whether a paragraph's scripts may be set as typography, with its notation reading:
     * not when the neutral text carries math symbols beyond prose arrows, a minus, or a
     * lone Greek letter.
     */
    fun reading(maskedText: String): PaintReading {
        // Markers are removed first, so both the notation reading and the signature see the text
        // without them.
        val reading = TranslationPaintNotation.read(
            TranslationMathFidelity.withoutMarkers(maskedText),
        )
        val neutral = reading.neutral
        val verdict = TranslationMathFidelity.signature(neutral)
        // Any counted symbol beyond prose arrows blocks typography. Counts summing 4 with 3 prose
        // arrows block it; 3 with 3 do not. A single minus always blocks.
        val immoral = verdict.counts.values.sum() > verdict.proseArrows
            || verdict.minuses > 0
            || carriesLoneGreek(neutral)
        return PaintReading(!immoral, reading)
    }

    /** Whether [text] has a Greek letter that [TranslationMathFidelity.isFusedGreek] does not count as fused. */
    fun carriesLoneGreek(text: String): Boolean {
        // Code points, not chars, so a supplementary character takes one index, matching the array
        // isFusedGreek is given.
        val codePoints = text.codePoints().toArray()
        return codePoints.withIndex().any { (i, c) ->
            TranslationMathFidelity.isGreekToTheFusedRule(c) && !TranslationMathFidelity.isFusedGreek(codePoints, i)
        }
    }

    /**
     * Only built inside this module, by reading.
     */
    class PaintReading internal constructor(
        /** Whether scripts may be set as typography. */
        val setsScriptsAsTypography: Boolean,
        private val notation: TranslationPaintNotation.Reading,
    ) {
        /** Whether [translation] keeps the quantities of the notation reading. */
        fun keepsQuantities(translation: String): Boolean = notation.keptBy(translation)
    }

    /** Whether [translation] contains the trimmed source text of every one of [masks]. */
    fun carriesFormulas(
        masks: List<TranslationInlineMath.Mask>,
        translation: String,
    ): Boolean = masks.all { it.text.trim() in translation }
}
