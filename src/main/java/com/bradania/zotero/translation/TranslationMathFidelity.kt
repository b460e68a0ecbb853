package com.bradania.zotero.translation

/**
 * What a translation must keep of a text's mathematics: its math symbols, its minus signs and
 * its Greek letters used as symbols, read as a [Signature] that a source and its translation
 * can be compared by.
 */
object TranslationMathFidelity {

    /** The math a text carries: each math symbol with its count, and the minus signs apart. */
    data class Signature(
        /** Math symbols (Unicode Sm, minus signs aside) by code point. */
        val counts: Map<Int, Int>,
        /** How many of the counted symbols are arrows standing between words, as prose uses them. */
        val proseArrows: Int,
        val minuses: Int,
    )

    /** A source's math beside its translation's. */
    data class Comparison(val source: Signature, val translation: Signature) {
        /** Whether the translation dropped, added or changed a math symbol or a minus sign. */
        val differs: Boolean
            get() = source.counts != translation.counts || source.minuses != translation.minuses
    }

    private const val MINUS = 0x2212
    private val MARKER = Regex(TranslationInlineMath.MARKER_PATTERN)

    /** Three letters in a row make a word, and a word makes prose. */
    private val WORD = Regex("\\p{L}{3,}")

    private const val SUPERSCRIPTS = "⁰¹²³⁴⁵⁶⁷⁸⁹⁺⁻⁼⁽⁾ⁿⁱ"
    private const val SUPERSCRIPT_BASES = "0123456789+−=()ni"
    private const val SUBSCRIPTS = "₀₁₂₃₄₅₆₇₈₉₊₋₌₍₎ₐₑₒₓₕₖₗₘₙₚₛₜ"
    private const val SUBSCRIPT_BASES = "0123456789+−=()aeoxhklmnpst"

    fun compare(source: String, translation: String): Comparison =
        Comparison(signature(source), signature(translation))

    fun signature(text: String): Signature {
        val counts = HashMap<Int, Int>()
        var proseArrows = 0
        var minuses = 0
        val points = withoutMarkers(text).codePoints().toArray()
        for ((i, c) in points.withIndex()) {
            if (c == MINUS || c == '⁻'.code || c == '₋'.code) {
                minuses++
                continue
            }
            if (Character.getType(c) != Character.MATH_SYMBOL.toInt()) continue
            counts[c] = (counts[c] ?: 0) + 1
            if (c in 0x2190..0x21FF && isBetweenWords(points, i)) proseArrows++
        }
        return Signature(counts, proseArrows, minuses)
    }

    /** Whether [text] carries math: symbols beyond prose arrows, a minus, a lone Greek letter, scripts or masked formulas. */
    fun carriesMath(text: String): Boolean {
        val signature = signature(text)
        if (signature.counts.values.sum() > signature.proseArrows || signature.minuses > 0) return true
        if (TranslationInlineMath.carriesMarkers(text)) return true
        val points = text.codePoints().toArray()
        return points.withIndex().any { (i, c) ->
            (isGreekToTheFusedRule(c) && !isFusedGreek(points, i)) || c.toChar() in SUPERSCRIPTS || c.toChar() in SUBSCRIPTS
        }
    }

    /** Drawn rather than written: math with no word in it, such as `P(A|B)` or `λ = −b + √(b²−4ac)`. */
    fun isEquationFragment(maskedText: String): Boolean {
        val text = maskedText.trim()
        if (text.isEmpty() || WORD.containsMatchIn(withoutMarkers(text))) return false
        val signature = signature(text)
        return signature.counts.isNotEmpty() || signature.minuses > 0 || TranslationInlineMath.carriesMarkers(text)
    }

    /** Superscript and subscript characters written as their base characters, so `x²` reads `x2`. */
    fun withScriptsFlattened(text: String): String = buildString(text.length) {
        for (c in text) {
            val up = SUPERSCRIPTS.indexOf(c)
            val down = SUBSCRIPTS.indexOf(c)
            append(
                when {
                    up >= 0 -> SUPERSCRIPT_BASES[up]
                    down >= 0 -> SUBSCRIPT_BASES[down]
                    else -> c
                },
            )
        }
    }

    /** The masked text with its formula markers taken out. */
    fun withoutMarkers(maskedText: String): String = MARKER.replace(maskedText, "")

    /** The Greek letters the fused rule judges: the Greek alphabet and its symbol variants. */
    fun isGreekToTheFusedRule(codePoint: Int): Boolean =
        codePoint in 0x0391..0x03A9 || codePoint in 0x03B1..0x03C9 ||
            codePoint == 0x03D1 || codePoint == 0x03D5 || codePoint == 0x03D6 ||
            codePoint == 0x03F0 || codePoint == 0x03F1 || codePoint == 0x03F5

    /** Whether the Greek letter at [index] is part of a word (as in Greek prose or `μm`) rather than a symbol. */
    fun isFusedGreek(codePoints: IntArray, index: Int): Boolean =
        (index > 0 && Character.isLetter(codePoints[index - 1])) ||
            (index + 1 < codePoints.size && Character.isLetter(codePoints[index + 1]))

    /** An arrow with a space and then a letter on each side, as in "cause → effect". */
    private fun isBetweenWords(points: IntArray, index: Int): Boolean {
        fun letterAfterSpace(step: Int): Boolean {
            var i = index + step
            if (i !in points.indices || !Character.isWhitespace(points[i])) return false
            while (i in points.indices && Character.isWhitespace(points[i])) i += step
            return i in points.indices && Character.isLetter(points[i])
        }
        return letterAfterSpace(-1) && letterAfterSpace(1)
    }
}
