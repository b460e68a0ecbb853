package com.bradania.zotero.translation

/**
 * Detects the source language of a text and names language codes for display.
 */
internal object TranslationSourceLanguage {
    /** True when the base language of [code] is English, whatever the region: en, en-GB, en-US, … */
    fun isEnglish(code: String): Boolean = java.util.Locale.forLanguageTag(code).language == "en"

    /**
     * The same language or not, regardless of region: `en` matches `en-GB`, `de` matches `de-AT`, and
     * `zh-Hans` stays apart from `zh-Hant`. A tag without a script matches either script.
     */
    fun sameLanguage(a: String, b: String): Boolean {
        val x = java.util.Locale.forLanguageTag(a)
        val y = java.util.Locale.forLanguageTag(b)
        // An unparsable or empty tag has an empty language, and it matches nothing, not even
        // another empty one.
        return x.language.isNotEmpty() &&
            x.language == y.language &&
            (x.script.isEmpty() || y.script.isEmpty() || x.script == y.script)
    }

    /**
     * The name of [code] in [locale]. The script is kept when the tag has one, so Simplified and
     * Traditional Chinese stay apart; the code itself is returned when no name is known.
     */
    fun displayName(
        code: String,
        locale: java.util.Locale = java.util.Locale.getDefault(),
    ): String {
        val tag = java.util.Locale.forLanguageTag(code)
        val raw = if (tag.script.isNotEmpty()) tag.getDisplayName(locale) else tag.getDisplayLanguage(locale)
        // An empty or unparsable code yields a blank name, so the code itself is returned.
        return if (raw.isBlank()) code else raw
    }

    /** Most paragraphs sampled, picked evenly across the text. */
    const val MAX_PARAGRAPHS = 48

    /** Characters kept per paragraph. */
    const val HEAD_CHARACTERS = 240

    /** Below this there is nothing to read a language from; the fallback is returned. */
    const val MINIMUM_CHARACTERS = 40

    /** Share of non-Latin characters from which the script decides. */
    private const val SCRIPT_SHARE = 0.25

    /** Share of kana that separates Japanese from Chinese. */
    private const val KANA_SHARE = 0.05

    /** How many times the English function-word count another language has to reach. */
    private const val OVER_ENGLISH = 1.5

    /** Function-word hits another language needs before English is overruled at all. */
    private const val MIN_EVIDENCE = 3

    /** Share of Ukrainian-only letters (є і ї ґ) among Cyrillic ones that marks Ukrainian rather than Russian. */
    private const val UKRAINIAN_SHARE = 0.005

    /**
     * Function words of at least two letters that belong to some language other than English,
     * without the few that also turn up in tables.
     */
    val PROSE_WORDS: Set<String> by lazy {
        // Lazy, so ENGLISH_TABLE_WORDS, a plain val declared below, is already set when this first
        // runs after the object is initialized.
        WORDS
            .filterKeys { it.length >= 2 }
            .filterValues { words -> words.any { it != "en" } }
            .keys
            .minus(ENGLISH_TABLE_WORDS)
    }

    // Words that double as table vocabulary — "et al.", "per cent".
    private val ENGLISH_TABLE_WORDS = setOf("per", "et", "al")

    /** Each function word, mapped to the languages that use it. Computed once. */
    private val WORDS: Map<String, List<String>> by lazy {
        val table = mapOf(
            "en" to "the and of to in is that with for as are this by be we was on which from or an at not have has were these their between",
            "de" to "der die das und ist nicht mit von ein eine den dem des auch auf für sich werden wird zu im bei als oder aus dass sind wurde durch nach über zwischen können kann einer eines",
            "fr" to "le la les et des est une un du dans pour pas que qui sur avec par sont nous cette ces au aux ont été plus entre leur ainsi peut être elle il",
            "es" to "el la los las y es en de del un una por para con se que no como su sus más pero son este esta entre al lo también puede ser han",
            "it" to "il la lo gli le e è di del della dei delle degli un una per con che non si sono come anche nel nella più tra questo questa al dal essere può",
            "pt" to "o a os as e é de do da dos das um uma para com que não se por como mais são foi ao em no na nos nas entre pelo pela pode ser também",
            "nl" to "de het een en van is in op dat die niet met zijn voor ook als aan bij om uit door maar naar wordt worden deze dit er kan",
            "pl" to "i w z na się nie jest do to że oraz przez dla jak są od po przy tym tego tych które który która jako lub być może",
            "tr" to "ve bir bu ile için da de olarak olan daha çok gibi ancak ise kadar olduğu arasında üzerinde tarafından sonra göre ya veya değil",
            "id" to "dan yang di dengan untuk dari ini itu pada adalah tidak dalam oleh sebagai juga ke atau dapat akan telah karena bahwa serta lebih",
            "vi" to "và của là có trong các được cho với này những một không đã để từ như khi về người bị đến theo tại hoặc nhưng",
            // Nordic.
            "da" to "og er det at en et til af på med for den de som ikke kan har var fra vil ved eller også der bliver blev skal mellem under hvor kun",
            "sv" to "och är det att en ett till av på med för den de som inte kan har var från vid eller också blir ska mellan under denna detta vi där bara",
            "nb" to "og er det at en et til av på med for den de som ikke kan har var fra vil ved eller også blir ble skal mellom under denne dette vi hvor bare",
        )
        // A word listed by several languages maps to all of them. For example, "la" maps to fr, es
        // and it, so one hit votes for each.
        HashMap<String, MutableList<String>>().apply {
            table.forEach { (language, words) ->
                words.split(' ').forEach { word -> getOrPut(word) { mutableListOf() }.add(language) }
            }
        }
    }

    /** The language to translate [paragraphs] from, read from an even sample; English when it cannot be told. */
    fun detect(paragraphs: List<String>): String =
        detect(sample(paragraphs).joinToString("\n"), fallback = "en")

    fun detect(
        text: String,
        fallback: String,
    ): String {
        // Measured in UTF-16 units of the whole text, before any character is classified.
        if (text.length < MINIMUM_CHARACTERS) return fallback

        // Code points, so a supplementary Han character counts once rather than as two surrogates.
        val scripts = Scripts().also { scripts -> text.codePoints().forEach(scripts::add) }
        // Text of only digits, punctuation or uncounted scripts has no counted characters.
        if (scripts.total == 0) return fallback

        // Enough non-Latin script decides by script; otherwise the function words vote.
        if (scripts.total - scripts.latin >= scripts.total * SCRIPT_SHARE) {
            byScript(scripts, text)?.let { return it }
        }
        return byFunctionWords(text) ?: fallback
    }

    fun sample(paragraphs: List<String>): List<String> {
        // Blank paragraphs are dropped first, so they take no sample slot. An empty result makes
        // detect(paragraphs) see an empty text and return English.
        val clean = paragraphs.map(String::trim).filter(String::isNotEmpty)
        if (clean.isEmpty()) return emptyList()
        val evenly =
            if (clean.size <= MAX_PARAGRAPHS) {
                clean
            } else {
                // Long keeps the product from overflowing before the division. With 100 paragraphs
                // it picks 0, 2, 4, … 25 (it=12), … 97 (it=47). The index stays below clean.size
                // because it is below MAX_PARAGRAPHS.
                List(MAX_PARAGRAPHS) { clean[(it.toLong() * clean.size / MAX_PARAGRAPHS).toInt()] }
            }
        return evenly.map { if (it.length <= HEAD_CHARACTERS) it else it.substring(0, HEAD_CHARACTERS) }
    }

    private fun byScript(
        s: Scripts,
        text: String,
    ): String? {
        val cjk = s.kana + s.han + s.hangul
        val dominant = maxOf(cjk, s.cyrillic, s.arabic, s.thai, s.devanagari)
        if (dominant == 0) return null
        // On equal counts the first matching branch wins, in this order: CJK, Cyrillic, Arabic,
        // Thai, Devanagari.
        return when (dominant) {
            cjk ->
                when {
                    // Hangul and kana are unique to their languages, so their share settles it.
                    s.hangul >= s.han && s.hangul >= s.kana -> "ko"
                    // For example, 3 kana beside 57 han gives 3 ≥ 60 × 0.05, so the result is
                    // "ja".
                    s.kana >= (s.kana + s.han) * KANA_SHARE -> "ja"
                    else -> chineseScript(text)
                }

            // Ukrainian shares the Cyrillic block with Russian, so its own letters decide between them.
            s.cyrillic -> if (s.ukrainian >= s.cyrillic * UKRAINIAN_SHARE) "uk" else "ru"
            s.arabic -> "ar"
            s.thai -> "th"
            else -> "hi" // devanagari
        }
    }

    /** Traditional forms outnumbering simplified ones marks Traditional Chinese; anything else taken as Simplified. */
    private fun chineseScript(text: String): String {
        var simplified = 0
        var traditional = 0
        text.codePoints().forEach { codePoint ->
            when {
                codePoint in TranslationChecks.simplifiedOnlyHanzi -> simplified++
                codePoint in TranslationChecks.traditionalOnlyHanzi -> traditional++
            }
        }
        // Equal counts, including none of either, give Simplified.
        return if (traditional > simplified) "zh-Hant" else "zh-Hans"
    }

    /** The language whose function words outvote English by at least [OVER_ENGLISH]; needs a run of hits first. */
    private fun byFunctionWords(text: String): String? {
        val votes = HashMap<String, Int>()
        // The table is lowercase, so the text is lowered first. Apostrophes stay inside tokens, so
        // "l'état" is one token and matches no entry.
        WORD.findAll(text.lowercase()).forEach { match ->
            WORDS[match.value]?.forEach { language -> votes[language] = (votes[language] ?: 0) + 1 }
        }
        val english = votes["en"] ?: 0
        // Shared words vote for several languages, so ties here are common.
        val contender = votes.filterKeys { it != "en" }.maxByOrNull { it.value } ?: return null
        // At least MIN_EVIDENCE hits, and OVER_ENGLISH times as many as English has.
        return contender.key.takeIf { contender.value >= MIN_EVIDENCE && contender.value >= english * OVER_ENGLISH }
    }

    private class Scripts {
        var latin = 0
        var kana = 0
        var han = 0
        var hangul = 0
        var cyrillic = 0
        var arabic = 0
        var thai = 0
        var devanagari = 0

        // Characters of every counted script; Ukrainian letters are already among the Cyrillic ones.
        val total get() = latin + kana + han + hangul + cyrillic + arabic + thai + devanagari

        fun add(cp: Int) {
            when {
                // Latin script, including Latin-1 Supplement and Latin Extended-A and -B.
                cp in 'A'.code..'Z'.code || cp in 'a'.code..'z'.code || cp in 0xC0..0x24F ->
                    // × and ÷ are not letters.
                    if (cp != 0xD7 && cp != 0xF7) latin++
                else ->
                    when (TranslationChecks.scriptOf(cp)) {
                        "kana" -> kana++
                        "han" -> han++
                        "hangul" -> hangul++
                        "cyrillic" -> {
                            cyrillic++
                            // Є є І і Ї ї Ґ ґ.
                            if (cp == 0x404 || cp == 0x454 || cp == 0x406 || cp == 0x407 || cp == 0x457 || cp == 0x456 || cp == 0x490 || cp == 0x491) {
                                ukrainian++
                            }
                        }
                        "arabic" -> arabic++
                        "thai" -> thai++
                        "devanagari" -> devanagari++
                    }
            }
        }

        /**
         * A subset of cyrillic, so it stays out of total.
         */
        var ukrainian = 0
    }

    private val WORD = Regex("[\\p{L}']+")
}
