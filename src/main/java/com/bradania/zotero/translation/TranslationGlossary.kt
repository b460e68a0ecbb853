/*
 * Turns supplied glossaries into prompt text and finds abbreviations that a document defines for
 * itself. For a prompt, prepared puts fixed theorem-label renderings first, but only for labels
 * the paragraphs use. Supplied text then passes through trimmed, validated and pairs, and the
 * combined list is capped at LINE_LIMIT lines. For abbreviations, definedAbbreviations takes each
 * parenthesised short form that isShortForm accepts. It then passes the words just before it to
 * longForm, which matches the short form's letters backwards. All shared state is immutable
 * constants and regexes.
 */
package com.bradania.zotero.translation

/// Selection, validation, and prompt assembly for supplied translation glossaries.
object TranslationGlossary {
    fun trimmed(text: String?): String? {
        // Keeps only trimmed lines that contain '=' and caps them at LINE_LIMIT before any
        // validation, so invalid lines still count toward the cap.
        val trimmed = text?.let { paper ->
            TranslationText.lines(paper)
                .map { TranslationText.trimmedSpaces(it) }
                .filter { '=' in it }
                .take(LINE_LIMIT)
        }
        // Null input and input with no '=' lines both give null.
        return trimmed.takeUnless { it.isNullOrEmpty() }?.joinToString("\n")
    }

    fun validated(glossary: String?, language: TranslationTargetLanguage): String? {
        // The first pair wins. A later pair is dropped if its source key or its translation key
        // was already seen. Because of short-circuiting, a new source with a repeated translation
        // still records its source key.
        val seenSources = HashSet<String>()
        val seenVariants = HashSet<String>()
        val lines = ArrayList<String>()
        for ((source, raw) in pairs(glossary)) {
            // strippedOfGloss returns null for a non-Latin parenthetical gloss, and the pair is
            // then skipped.
            val translation = strippedOfGloss(raw) ?: continue
            if (!keeps(source, translation, language)) continue
            val sourceKey = variantKey(source)
            val variantKey = variantKey(translation)
            // Keys fold case, punctuation and a plural "s", so "Graphs = Graphen" blocks a later
            // "graph = Graph", since both sources give "graph".
            if (sourceKey.isEmpty() || !seenSources.add(sourceKey) || !seenVariants.add(variantKey)) {
                continue
            }
            lines += "$source = $translation"
        }
        return lines.takeUnless { it.isEmpty() }?.joinToString("\n")
    }

    fun keeps(term: String, translation: String, language: TranslationTargetLanguage): Boolean {
        // Rejects terms whose TranslationText.count is below 3.
        if (TranslationText.count(term) < 3 || translation.isEmpty()) return false
        // Rejects list-like terms that contain a comma, a semicolon, or a whitespace-delimited
        // "and", "or" or "&".
        if (separator.containsMatchIn(term)) return false
        if (TranslationChecks.scriptLeaks(translation, language.script, term).isNotEmpty()) return false
        val forbidden = TranslationChecks.forbiddenHanzi(language.forbiddenHanzi)
        // Rejects the translation if any code point is in the language's forbidden Hanzi set.
        if (forbidden.isNotEmpty() && translation.codePoints().anyMatch(forbidden::contains)) return false
        if (TranslationText.lowercasedPerScalar(term.collapsed()) ==
            TranslationText.lowercasedPerScalar(translation.collapsed())
        ) {
            // An untranslated term is kept only when it carries a capital or a digit.
            return TranslationText.graphemes(term).any {
                // Only the first scalar of each grapheme is tested.
                val scalar = it.codePointAt(0)
                Character.isUpperCase(scalar) || TranslationText.isNumeric(scalar)
            }
        }
        return true
    }

    fun strippedOfGloss(translation: String): String? {
        // gloss matches only a parenthesised group at the very end, in ASCII or full-width
        // brackets. With no such group, the whole text is just trimmed.
        val match = gloss.find(translation) ?: return TranslationText.trimmedSpaces(translation)
        // Letters at or above U+0250 lie beyond the Latin blocks, so "Graph (图)" gives null while
        // "Graph (graph)" gives "Graph".
        if (match.groupValues[1].codePoints().anyMatch { Character.isAlphabetic(it) && it >= 0x250 }) {
            return null
        }
        return TranslationText.trimmedSpaces(translation.substring(0, match.range.first))
    }

    /**
     * Lowercases, keeps only letters and digits, and drops a final "s" when more than 4 units
     * remain. "Data-Sets" becomes "datasets", then "dataset".
     */
    fun variantKey(term: String): String = TranslationText.lowercasedPerScalar(term)
        .codePoints().toArray()
        .fold(StringBuilder()) { builder, scalar ->
            if (TranslationText.isAlphabetic(scalar) || TranslationText.isNumeric(scalar)) builder.appendCodePoint(scalar)
            builder
        }
        .toString()
        .let { key ->
            if (TranslationText.count(key) > 4 && key.endsWith("s")) {
                key.substring(0, key.length - 1)
            } else {
                key
            }
        }

    /**
     * Rejoins the text's words with single spaces, so spacing and punctuation differences don't
     * stop the identity check in keeps.
     */
    private fun String.collapsed(): String = TranslationText.words(this).joinToString(" ")

    /// Splits a glossary into "source = translation" pairs: split on the first "=", trim
    /// whitespace on both sides, and drop any pair missing either side.
    fun pairs(glossary: String?): List<Pair<String, String>> {
        if (glossary == null) return emptyList()
        return TranslationText.lines(glossary).mapNotNull { line ->
            val separatorAt = line.firstEquals() ?: return@mapNotNull null
            val lhs = TranslationText.trimmedSpaces(line.substring(0, separatorAt))
            val rhs = TranslationText.trimmedSpaces(line.substring(separatorAt + 1))
            if (lhs.isEmpty() || rhs.isEmpty()) return@mapNotNull null
            lhs to rhs
        }
    }

    /**
     * Walks graphemes so an "=" fused into a cluster is not taken as the separator. It returns a
     * UTF-16 index that substring can use.
     */
    private fun String.firstEquals(): Int? {
        if ('=' !in this) return null
        var index = 0
        for (grapheme in TranslationText.graphemes(this)) {
            if (grapheme == "=") return index
            index += grapheme.length
        }
        return null
    }

    fun prepared(text: String?, language: TranslationTargetLanguage, texts: List<String>): String? {
        val fixed = fixedLines(language, texts)
        val skip = LABELS.map(String::lowercase).toSet()
        // validated returns joined text, so pairs splits it again here.
        val extracted = pairs(validated(trimmed(text), language))
            .filter { variantKey(it.first) !in skip }
            .map { "${it.first} = ${it.second}" }
        return ArrayList<String>(fixed.size + extracted.size)
            .apply {
                // Fixed renderings go first so the cap in take never removes them.
                addAll(fixed.map { "${it.first} = ${it.second}" })
                addAll(extracted)
            }
            .take(LINE_LIMIT)
            .takeUnless { it.isEmpty() }
            ?.joinToString("\n")
    }

    /**
     * Caps both the raw lines in trimmed and the final combined list.
     */
    const val LINE_LIMIT: Int = 40

    /// English theorem-environment names whose fixed target rendering should sit in the glossary.
    val LABELS: List<String> = listOf(
        "Theorem", "Lemma", "Corollary", "Proposition", "Definition",
        "Proof", "Example", "Remark", "Assumption",
    )

    /**
     * zip stops at the shorter list, so theoremLabels must follow LABELS order. An empty list
     * yields no fixed lines.
     */
    fun fixedRenderings(language: TranslationTargetLanguage): List<Pair<String, String>> =
        LABELS.zip(language.theoremLabels)

    /// The "English = rendering" pairs to seed for a target language, limited to labels present.
    fun fixedLines(language: TranslationTargetLanguage, texts: List<String>): List<Pair<String, String>> {
        val rendering = fixedRenderings(language)
        if (rendering.isEmpty() || texts.isEmpty()) return emptyList()
        val used = usedLabels(texts).toHashSet()
        return rendering.filter { it.first in used }
    }

    /// The theorem-environment labels whose uses appear in these paragraphs.
    fun usedLabels(texts: List<String>): List<String> {
        if (texts.isEmpty()) return emptyList()
        val joined = texts.joinToString("\n")
        // Matches a label not preceded by an ASCII letter, with an optional plural "s", at most
        // one space-like character, then a digit, "." or ":". "Lemma 3" and "Theorem." match, but
        // "Theorem of" does not.
        return LABELS.filter { label ->
            Regex("(?<![A-Za-z])${label}s?[\\t\\n\\f\\r\\p{Z}]?(?:\\p{Nd}|[.:])").containsMatchIn(joined)
        }
    }

    /// The document's own short-form/long-form definitions.
    fun definedAbbreviations(text: String): List<DefinedAbbreviation> {
        val found = ArrayList<DefinedAbbreviation>()
        val seen = HashSet<String>()
        // parenthetical takes 2 to 40 characters with no nested parentheses.
        for (match in parenthetical.findAll(text)) {
            var inner = match.groupValues[1]
            // Only the part before the first comma or semicolon is tested, so "(CNN, see below)"
            // yields "CNN".
            val stop = inner.indexOfFirst { it == ',' || it == ';' }
            if (stop >= 0) inner = inner.substring(0, stop)
            val short = inner
                .let(TranslationText::trimmedSpaces)
                .takeIf(::isShortForm)
                ?: continue
            // The first definition of a short form wins.
            if (short in seen) continue
            val before = text.substring(0, match.range.first)
            // The clause starts after the last sentence or bracket punctuation before the
            // parenthesis.
            val boundary = before.indexOfLast { it in ".;:()[]" }
            val clause = before.substring(boundary + 1)
            val count = TranslationText.count(short)
            // For "CNN", count is 3 and the window is min(8, 6) = 6 words.
            val window = minOf(count + 5, count * 2)
            val words = TranslationText.words(clause).takeLast(window)
            if (words.isEmpty()) continue
            val long = longForm(short, words.joinToString(" ")) ?: continue
            seen += short
            found += DefinedAbbreviation(short, long)
        }
        return found
    }

    private fun isShortForm(candidate: String): Boolean {
        val count = TranslationText.count(candidate)
        // A short form must be 2 to 10 ASCII letters, digits or -/&+' and start with a letter. At
        // least two of its letters, and at least half of them, must be uppercase, and it can't be
        // made only of I, V and X. "CNN" passes, while "Ab" and "XIV" fail.
        if (count !in 2..10 || candidate.isEmpty()) return false
        if (!candidate.all { it in SHORT_FORM_CHARACTERS }) return false
        if (!candidate[0].isLetter()) return false
        val letters = candidate.filter(Char::isLetter)
        val uppercase = letters.count(Char::isUpperCase)
        return uppercase >= 2 && uppercase * 2 >= letters.length && candidate.any { it !in ROMAN_NUMERAL }
    }

    private fun longForm(short: String, candidate: String): String? {
        val shortScalars = short.lowercase().codePoints().toArray()
        val candidateScalars = candidate.lowercase().codePoints().toArray()
        // Gives up if lowercasing changed the code-point count, because indices found in the
        // lowercase arrays are reused on the original candidate.
        if (shortScalars.size != short.codePointCount(0, short.length) ||
            candidateScalars.size != candidate.codePointCount(0, candidate.length)
        ) {
            return null
        }
        var cursor = candidateScalars.size - 1
        for (index in shortScalars.indices.reversed()) {
            val letter = shortScalars[index]
            if (!letter.letterOrDigit) continue
            // The short form's first letter must start a word. For "CNN" against "convolutional
            // neural network", the Ns match the word starts of "network" and "neural", and C
            // matches index 0.
            while (
                cursor >= 0 &&
                (candidateScalars[cursor] != letter || (index == 0 && cursor > 0 && candidateScalars[cursor - 1].letterOrDigit))
            ) {
                cursor -= 1
            }
            if (cursor < 0) return null
            cursor -= 1
        }
        // Moves start back to just after the previous space, so the long form begins at a whole
        // word.
        val start = (cursor + 1).coerceAtLeast(0)
        var wordStart = 0
        for (index in start - 1 downTo 0) {
            if (candidateScalars[index] == 0x20) {
                wordStart = index + 1
                break
            }
        }
        val afterScalars = candidate.codePoints().toArray()
        val after = TranslationText.trimmedSpaces(String(afterScalars, wordStart, afterScalars.size - wordStart))
        // The long form must be longer than the short form, must not contain it, and must have a
        // lowercase letter.
        if (TranslationText.count(after) <= TranslationText.count(short)) return null
        if (after.contains(short)) return null
        return if (after.any { it.isLetter() && it.isLowerCase() }) after else null
    }

    /**
     * Counts letters and decimal, letter or other numeric characters.
     */
    private val Int.letterOrDigit: Boolean
        get() = Character.isLetter(this) || Character.getType(this).toByte() in setOf(
            Character.DECIMAL_DIGIT_NUMBER,
            Character.LETTER_NUMBER,
            Character.OTHER_NUMBER,
        )

    /**
     * Words are runs of ASCII letters, digits and U+00C0–U+024F, so hyphens and apostrophes split
     * them.
     */
    fun words(text: String): List<String> = WORD.findAll(text).map { it.value }.toList()

    /**
     * Because words splits on -/&+', only purely alphanumeric acronyms can pass here.
     */
    fun acronyms(text: String): List<String> = words(text).filter {
        it.first().isUpperCase() && isShortForm(it)
    }

    data class DefinedAbbreviation(val short: String, val long: String)

    private const val SHORT_FORM_CHARACTERS =
        "ABCDEFGHIJKLMNOPQRSTUVWXYZabcdefghijklmnopqrstuvwxyz0123456789-/&+'"
    private const val ROMAN_NUMERAL = "IVX"

    private val separator = Regex("""[\t\n\f\r\p{Z}](?:and|or|&)[\t\n\f\r\p{Z}]|[,;]""", RegexOption.IGNORE_CASE)
    private val gloss = Regex("""[\t\n\f\r\p{Z}]*[（(]([^（）()]*)[）)][\t\n\f\r\p{Z}]*$""")
    private val parenthetical = Regex("""\(([^()]{2,40})\)""")
    private val WORD = Regex("[A-Za-z0-9\u00c0-\u024f]+")
}
