package com.bradania.zotero.translation

/**
 * The notation of a paragraph as it is painted: its raised and lowered characters, which may be
 * set as typography, and the quantities its digits write, which a translation must keep.
 */
object TranslationPaintNotation {

    /** A number: digits, with `.` or `,` between digit groups. */
    private val NUMBER = Regex("\\p{Nd}+(?:[.,]\\p{Nd}+)*")

    /** One reading of a text. */
    class Reading internal constructor(
        /** The text without its raised and lowered characters. */
        val neutral: String,
        private val quantities: List<String>,
    ) {
        /** Whether [translation] writes every quantity of the text, as often as the text does. */
        fun keptBy(translation: String): Boolean {
            val left = quantitiesOf(translation).groupingBy { it }.eachCount().toMutableMap()
            for (q in quantities) {
                val n = left[q] ?: 0
                if (n == 0) return false
                left[q] = n - 1
            }
            return true
        }
    }

    fun read(text: String): Reading {
        val flat = TranslationMathFidelity.withScriptsFlattened(text)
        // Flattening keeps the length, so a changed character is a raised or lowered one.
        val neutral = text.filterIndexed { i, c -> flat[i] == c }
        return Reading(neutral, quantitiesOf(text))
    }

    /**
     * Each number with its grouping marks dropped and its decimal mark written `|`, whatever the
     * locale writes: `3.5` and `3,5` read `3|5`, `1,000` and `1.000` read `1000`. A last group of
     * three digits is taken for grouping.
     */
    private fun quantitiesOf(text: String): List<String> =
        NUMBER.findAll(TranslationMathFidelity.withScriptsFlattened(text)).map { m ->
            val groups = m.value.split('.', ',')
            val last = groups.last()
            if (groups.size == 1 || last.length == 3) groups.joinToString("")
            else groups.dropLast(1).joinToString("") + "|" + last
        }.toList()
}
