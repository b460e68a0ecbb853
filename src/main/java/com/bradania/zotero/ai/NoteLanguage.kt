package com.bradania.zotero.ai

import com.bradania.zotero.translation.TranslationChecks
import java.util.Locale

/**
 * The language a note is written in, judged from the note itself.
 *
 * Unicode script settles the non-Latin languages outright. Latin notes are
 * settled by counting function words; too few of them returns null rather
 * than a guess.
 */
object NoteLanguage {
    /**
     * The language `text` is most plausibly written in, or null when nothing
     * in it identifies one. `preferred` is a tie-breaker only: used when it is
     * among the languages sharing the top function-word count.
     */
    fun dominant(text: String, preferred: String? = null): String? {
        var han = 0
        var kana = 0
        var hangul = 0
        var cyrillic = 0
        var arabic = 0
        var devanagari = 0
        var latin = 0
        var i = 0
        while (i < text.length) {
            // Stepping by charCount keeps supplementary Han characters, stored as surrogate pairs,
            // as one code point.
            val codePoint = Character.codePointAt(text, i)
            i += Character.charCount(codePoint)
            if (!Character.isLetter(codePoint)) continue
            when (Character.UnicodeScript.of(codePoint)) {
                Character.UnicodeScript.HAN -> han++
                Character.UnicodeScript.HIRAGANA, Character.UnicodeScript.KATAKANA -> kana++
                Character.UnicodeScript.HANGUL -> hangul++
                Character.UnicodeScript.CYRILLIC -> cyrillic++
                Character.UnicodeScript.ARABIC -> arabic++
                Character.UnicodeScript.DEVANAGARI -> devanagari++
                Character.UnicodeScript.LATIN -> latin++
                else -> Unit
            }
        }
        // CJK and Hangul letters count double; the first script with the
        // highest score wins.
        val cjk = han + kana
        // With 3 Han letters and 5 Latin ones, CJK scores 6 against 5 and wins.
        val referenced = mapOf(
            Script.CJK to cjk * 2,
            Script.HANGUL to hangul * 2,
            Script.CYRILLIC to cyrillic,
            Script.ARABIC to arabic,
            Script.DEVANAGARI to devanagari,
            Script.LATIN to latin,
        )
        // mapOf keeps insertion order, so on equal scores CJK beats Hangul, and Cyrillic beats
        // Latin.
        val dominant = referenced.maxByOrNull { it.value } ?: return null
        // A text with no letters in these scripts (digits only, or Greek) gives null.
        if (dominant.value == 0) return null
        return when (dominant.key) {
            // Kana making up at least a tenth of the CJK letters means Japanese.
            Script.CJK -> if (kana * 10 >= cjk) {
                "Japanese"
            } else {
                chinese(text)
            }
            Script.HANGUL -> "Korean"
            Script.CYRILLIC -> "Russian"
            Script.ARABIC -> "Arabic"
            Script.DEVANAGARI -> "Hindi"
            Script.LATIN -> latinLanguage(text, preferred)
        }
    }

    /**
     * Traditional or simplified, counted from the characters: traditional when
     * at least one traditional-only character appears and they are no fewer
     * than the simplified-only ones.
     */
    private fun chinese(text: String): String {
        val traditional = TranslationChecks.traditionalOnlyHanzi
        val simplified = TranslationChecks.simplifiedOnlyHanzi
        var traditionalCount = 0
        var simplifiedCount = 0
        text.codePoints().forEach { codePoint ->
            if (codePoint in traditional) traditionalCount++
            if (codePoint in simplified) simplifiedCount++
        }
        // With neither kind present, the result is simplified. With equal nonzero counts, the
        // result is traditional.
        return if (traditionalCount > 0 && traditionalCount >= simplifiedCount) {
            "Traditional Chinese"
        } else {
            "Simplified Chinese"
        }
    }

    private fun latinLanguage(text: String, preferred: String?): String? {
        // Any non-letter splits a word, so apostrophes and digits separate tokens, while accented
        // letters such as "è" stay inside a word.
        val words = text.lowercase(Locale.ROOT).split(NON_LETTERS).filter { it.isNotEmpty() }
        // A word in several sets counts for each, so "que" scores for French, Spanish and
        // Portuguese. Repeated words count every time.
        val scores = FUNCTION_WORDS.mapValues { (_, markers) -> words.count { it in markers } }
        val best = scores.values.maxOrNull() ?: return null
        // Fewer than two function words is too little to judge.
        if (best < 2) return null
        // Leaders keep FUNCTION_WORDS order. "det er ikke" ties Danish and Norwegian Bokmål at 3,
        // so Danish is chosen unless preferred is "Norwegian Bokmål".
        val leaders = scores.filterValues { it == best }.keys
        // preferred must equal a key exactly, such as "Danish"; any other value is ignored.
        if (preferred != null && preferred in leaders) return preferred
        return leaders.first()
    }

    private enum class Script { CJK, HANGUL, CYRILLIC, ARABIC, DEVANAGARI, LATIN }

    private val NON_LETTERS = Regex("[^\\p{L}]+")

    /**
     * Common function words per language. On a tie without a usable
     * preference, the language listed first wins.
     */
    private val FUNCTION_WORDS: Map<String, Set<String>> = linkedMapOf(
        "English" to setOf("the", "and", "of", "is", "that", "with", "are", "this", "not", "but", "for", "from", "which", "be"),
        "German" to setOf("der", "die", "das", "und", "ist", "nicht", "mit", "ein", "eine", "zu", "den", "von", "auf", "für", "sich", "auch"),
        "French" to setOf("le", "les", "et", "est", "des", "une", "du", "que", "pour", "dans", "pas", "sur", "qui", "avec", "au"),
        "Spanish" to setOf("el", "los", "las", "y", "es", "que", "por", "para", "una", "con", "se", "del", "como", "más"),
        "Italian" to setOf("il", "di", "che", "è", "per", "non", "una", "con", "sono", "della", "gli", "nel", "anche"),
        "Portuguese" to setOf("os", "e", "é", "que", "para", "não", "uma", "com", "do", "da", "em", "dos", "das", "mais"),
        "Dutch" to setOf("de", "het", "een", "en", "van", "is", "niet", "dat", "op", "voor", "met", "zijn", "ook"),
        "Swedish" to setOf("och", "är", "det", "att", "inte", "av", "till", "med", "som", "på", "för", "om"),
        "Danish" to setOf("og", "er", "det", "at", "ikke", "af", "til", "med", "som", "på", "jeg", "også"),
        "Norwegian Bokmål" to setOf("og", "er", "det", "at", "ikke", "av", "til", "med", "som", "på", "også", "ble"),
        "Polish" to setOf("i", "w", "nie", "się", "na", "jest", "to", "z", "że", "do", "jak", "ale", "przez"),
        "Turkish" to setOf("ve", "bir", "bu", "için", "ile", "değil", "çok", "olarak", "gibi", "daha", "olan"),
        "Indonesian" to setOf("dan", "yang", "di", "ini", "itu", "dengan", "untuk", "tidak", "dari", "dalam", "adalah", "pada"),
    )
}
