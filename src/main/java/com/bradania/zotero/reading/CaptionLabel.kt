package com.bradania.zotero.reading

/** The kind of object a caption introduces, named by the caption's own words. */
enum class CaptionLabel {
    FIGURE, TABLE, ALGORITHM, SCHEME;

    /** Table and Algorithm captions sit above their body. */
    val bodyIsBelowCaption: Boolean get() = this == TABLE || this == ALGORITHM

    /** Only a scheme's caption side follows the page. */
    val sideFollowsThePage: Boolean get() = this == SCHEME

    /** Whether text mentions of this kind are set in the running text. */
    fun isAlsoSetInRunningText(): Boolean = this == SCHEME

    companion object {
        // Numbers accept sections ("2.3"), but stop before matching only part of a
        // longer, dotted number.
        private const val ARABIC_NUMBER = "[0-9]+(?:\\.[0-9]+)*(?!\\.[0-9])"

        /** The leading number when a dotted number runs into a capitalized word
         *  ("1.2Results" gives 1). */
        private const val GLUED_TITLE_NUMBER = "[0-9]+(?=\\.[0-9]+[A-Z])"

        /** A letter-prefixed number ("A1", "S2.1"), as used by supplement and
         *  appendix figures. */
        private const val LETTERED_NUMBER =
            "[A-Z]\\.?[0-9]+(?:\\.[0-9]+)*(?!\\.[0-9])"

        // ... or a bare Roman numeral
        private const val NUMBER_BODY =
            "$ARABIC_NUMBER|$GLUED_TITLE_NUMBER|$LETTERED_NUMBER|[IVXLCDM]+"

        /** A Chinese numeral up to 九十九 that is neither part of a longer numeral
         *  or a kana word nor followed by a measure word or similar particle. */
        private const val CJK_CHINESE_NUMERAL =
            "(?:[二三四五六七八九]?十[一二三四五六七八九]?|[一二三四五六七八九])" +
                "(?![一二三四五六七八九十百千万萬零〇两兩ぁ-んァ-ン])" +
                "(?![样樣般些致起直定切旦覧览覽个個次种種下步部方边邊系张張幅篇份项項条條组組者维維角周面分足])"

        /** Western or fullwidth digits, optionally with one dash- or dot-joined part. */
        private const val CJK_ARABIC_NUMBER =
            "[0-9０-９]+(?:[-－‐‑‒–—−.．][0-9０-９]+)?(?![0-9０-９])"

        /** Excludes a number followed by a phrase that refers to it ("所示", "为", …). */
        private const val CJK_SPACED_PROSE =
            "(?![\\s　]*(?:所示|所列|中的|为|為(?![替政])|给出|給出|显示|顯示|可知|可以|可见|列出|说明|說明|描述|揭示|呈现|呈現|通过))"

        private const val CJK_NUMBER_BODY =
            "(?:$CJK_ARABIC_NUMBER|$CJK_CHINESE_NUMERAL)"

        /**
         * Capturing, so it supplies the number group wherever it is embedded; ZH_SPACED_PROSE uses
         * CJK_NUMBER_BODY instead so that it adds no group.
         */
        private const val CJK_NUMBER =
            "($CJK_NUMBER_BODY)"

        /** In a mention, the number may run into CJK text but not into other
         *  word characters. */
        private const val MENTION_END =
            "(?!(?![\\p{IsHan}\\p{IsHiragana}\\p{IsKatakana}\\p{IsHangul}])[\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])"

        /** Separates a label word from its number: whitespace, nothing after an
         *  abbreviating full stop ("Fig.3"), or nothing before a number that ends
         *  in a full stop or colon ("Figure3:"). */
        private const val LABEL_NUMBER_GAP = "(?:\\s+|(?<=\\.)(?=[0-9])|(?=[0-9]+[.:](?![a-z0-9](?!\\)))))"

        /** Figure, Table, Algorithm and Scheme, spelled out, capitalized or
         *  abbreviated. */
        private const val LABEL_WORDS =
            "Figure|Fig\\.?|FIGURE|Table|TABLE|Tab\\.|Algorithm|ALGORITHM|Alg\\.|Scheme|SCHEME"

        /** A label word and its number, not inside a longer word. */
        private const val LABEL_AND_NUMBER =
            "(?<![A-Za-z])($LABEL_WORDS)$LABEL_NUMBER_GAP($NUMBER_BODY)"

        /** A label and its number, not followed by further word characters. */
        const val PATTERN =
            LABEL_AND_NUMBER +
                "(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])"

        /** Running-text beginnings that introduce prose, not a description:
         *  grammatical particles and the verbs that refer to a float. */
        private const val CJK_PROSE_START =
            "(?:[为為是的和与與及至或描说說揭呈以已被由就都又仅僅只将將把从從里裡还還也即则則]" +
                "|所(?![得有])" +
                "|中(?![国國心间間文英日华華部])" +
                "|在(?![线線])" +
                "|表明|展示|显示|顯示|可知|可以|可见|可見|反映|通过|通過|给出|給出|列出)"

        /** Excludes a figure label whose number is followed by whitespace and prose. */
        private const val ZH_SPACED_PROSE =
            "(?!(?:附图|附圖|续图|續圖|图|圖)[\\s　]*$CJK_NUMBER_BODY" +
                "[\\s　]+$CJK_PROSE_START)"

        /**
         * Anchored at the text start. Rejects a label followed by ")", "]" or ";", by a lowercase
         * word ("Figure 3 shows"), or by a comma other than ", cont". Group 2 is the number.
         */
        private val captionRegex =
            Regex("^${PATTERN}(?![)\\];])" +
                "(?!\\s+[a-z])" +
                "(?!,(?!\\s*[Cc]ont))" +
                // not when another label follows right away
                "(?!\\s+(?:$LABEL_WORDS)$LABEL_NUMBER_GAP" +
                "(?:$NUMBER_BODY)(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}]))")
        /**
         * Unanchored, and MENTION_END lets the number run into CJK text, unlike PATTERN.
         */
        private val mentionRegex =
            Regex("$LABEL_AND_NUMBER$MENTION_END")

        /** A further label listed after a semicolon ("; Figure S2:"). */
        private val LISTED_LABEL = Regex(
            ";\\s*(?:and\\s+)?(?:Figure|Fig\\.?|Table|Tab\\.|Video|Movie|Scheme|File|Data|Text|Note)\\s+" +
                "[A-Z]?\\.?[0-9]+[A-Za-z]?\\s*[:.]"
        )

        /** CJK label words for figures and tables, including appendix and
         *  continued forms. */
        private const val CJK_LABEL = "(附图|附圖|附表|续表|續表|续图|續圖|図|图|圖|表)"

        /** CJK mentions: a label not preceded by Han text, or preceded by a
         *  referring character, then its number. */
        private const val CJK_MENTION_LEAD = "[如见見由据據从從在和与與及参參同至或对對较]"
        private val cjkMentionRegex = Regex(
            "(?:(?<!\\p{IsHan})|(?<=$CJK_MENTION_LEAD))$CJK_LABEL[\\s　]*$CJK_NUMBER"
        )

        /** A numbered CJK caption at the start of a line: "图4：…", "表2. …",
         *  "図1：…". The number ends in whitespace, punctuation, a short
         *  parenthetical or the line's end, and no reference phrase follows. */
        private val cjkCaptionRegex = Regex(
            "^$ZH_SPACED_PROSE$CJK_LABEL[\\s　]*$CJK_NUMBER" +
                "(?=[\\s　:：.．、。）)〕】]" +
                "|[(（][^()（）]{1,6}[)）](?:[\\s　:：]|$|(?!$CJK_PROSE_START)\\p{IsHan})|$)$CJK_SPACED_PROSE"
        )

        /** A figure label with an Arabic number run directly into a short Han
         *  description without clause punctuation. */
        private val cjkCompactCaptionRegex = Regex(
            "^(附图|附圖|续图|續圖|图|圖)[\\s　]*($CJK_ARABIC_NUMBER)" +
                // no prose may start right after the number
                "(?!$CJK_PROSE_START)" +
                "(?=\\p{IsHan}[^，。；了]*$)"
        )

        /** Arabic and Hebrew figure and table mentions, with Western, Arabic-Indic
         *  or Extended Arabic-Indic digits. */
        private val rtlMentionRegex = Regex(
            "(شكل|الشكل|جدول|الجدول|איור|תרשים|טבלה)" +
                "\\s*([0-9٠-٩۰-۹]+)(?![0-9٠-٩۰-۹])"
        )

        /**
         * The number must be followed by whitespace, a colon, a full stop, an Arabic comma, a dash
         * or the end of the text.
         */
        private val rtlCaptionRegex = Regex(
            "^(شكل|الشكل|جدول|الجدول|איור|תרשים|טבלה)" +
                "\\s*([0-9٠-٩۰-۹]+)(?=[\\s:.،:–—-]|$)"
        )

        /** A caption preceded by one to three stray tokens ("▼ TABLE 3: …"). */
        private val strayPrefixedCaptionRegex = Regex(
            "^(?:\\S+\\s+){1,3}($PATTERN\\s*[:—])"
        )

        /** Non-Latin label words that name a figure. */
        private val figureLabelWords = setOf(
            "図", "图", "圖",
            "شكل", "الشكل",
            "איור", "תרשים"
        )

        /** The kind a label word names; a leading appendix (附) or continued
         *  (续, 續) prefix is ignored. */
        fun fromLabelWord(labelWord: String): CaptionLabel {
            var word = labelWord.lowercase()
            // The length check keeps a lone prefix character as it is. "附表" becomes "表" and "续图"
            // becomes "图".
            if (word.length > 1 && word[0] in cjkLabelPrefixes) {
                word = word.substring(1)
            }
            return when {
                // Only fig, alg and scheme words are tested, so every other word, including 表 and
                // the Arabic and Hebrew table words, yields TABLE.
                word.startsWith("fig") || word in figureLabelWords -> CaptionLabel.FIGURE
                word.startsWith("alg") -> CaptionLabel.ALGORITHM
                word.startsWith("scheme") -> CaptionLabel.SCHEME
                else -> CaptionLabel.TABLE
            }
        }

        private val cjkLabelPrefixes = setOf('附', '续', '續')

        /** Recovers the kind from its identity key ("table-2" -> TABLE). */
        fun fromKey(key: String): CaptionLabel? = entries.firstOrNull {
            // Keys are built from the lowercase constant name plus "-", so renaming a constant
            // changes every key.
            key.startsWith("${it.name.lowercase()}-")
        }

        /** The kind named at the start of a caption text; Figure when none is. */
        fun fromCaptionText(captionText: String): CaptionLabel =
            when {
                // Abbreviations that are not listed here, such as "Fig.", fall through to FIGURE.
                captionText.lowercase().let { it.startsWith("table") || it.startsWith("tab.") || it.startsWith("表") || it.startsWith("附表") || it.startsWith("续表") || it.startsWith("續表") || it.startsWith("جدول") || it.startsWith("الجدول") || it.startsWith("טבלה") } ->
                    CaptionLabel.TABLE
                captionText.lowercase().startsWith("algorithm") ||
                captionText.lowercase().startsWith("alg.") -> CaptionLabel.ALGORITHM
                captionText.lowercase().startsWith("scheme") -> CaptionLabel.SCHEME
                else -> CaptionLabel.FIGURE
            }

        /** Whether a caption names a float of its own: always with a region,
         *  otherwise only when its number is unlettered and it is neither a
         *  scheme nor a continued caption. */
        fun namesFloat(captionText: String, hasRegion: Boolean): Boolean =
            hasRegion || (!captionNumberIsLettered(captionText) &&
                fromCaptionText(captionText) != CaptionLabel.SCHEME &&
                // a continued caption introduces no float of its own
                !continuesFigureCaption(captionText))

        /** A figure or scheme caption marked as continued ("Figure 2 (continued)"). */
        private val CONTINUED_FIGURE_CAPTION =
            Regex("^\\s*(?:Figure|Fig\\.?|Scheme)\\s*[0-9]+(?:[.\\-–][0-9]+)*[.:,]?\\s*\\(?(?:continued|cont\\.)", RegexOption.IGNORE_CASE)

        /**
         * The text is spaced first, so a no-break space before "(continued)" still matches \s.
         */
        fun continuesFigureCaption(text: String): Boolean =
            CONTINUED_FIGURE_CAPTION.containsMatchIn(spaced(text))

        /** A label that starts the text or follows a list mark, ending in a
         *  colon or full stop. */
        private val LIST_ENTRY =
            Regex("(?:^|(?<=[.;,]\\s{1,3}))$PATTERN\\s*[:.](?=\\s|$)")

        /** [key, label start] per list entry, in document order. */
        fun listEntries(text: String): List<Pair<String, Int>> =
            LIST_ENTRY.findAll(spaced(text)).mapNotNull { match ->
                val word = match.groups[1]?.value ?: return@mapNotNull null
                val number = match.groups[2]?.value ?: return@mapNotNull null
                // The offset is taken in the spaced text, which has the same length as the
                // original.
                key(word, number) to match.groups[1]!!.range.first
            }.toList()

        /** The key with its trailing number incremented ("figure-3" ->
         *  "figure-4"), or null when it ends in no number. */
        fun successorKey(key: String): String? {
            // Label names hold no hyphen, so the first hyphen ends the label and the number may
            // keep its own hyphens ("figure-2-3" -> "figure-2-4").
            val idx = key.indexOf('-')
            if (idx < 0) return null
            val after = idx + 1
            val number = key.substring(after)
            val digits = number.takeLastWhile { it in '0'..'9' }
            if (digits.isEmpty()) return null
            // Null when the digits overflow Int. Leading zeros are lost: "figure-007" ->
            // "figure-8", and "table-S2" -> "table-S3".
            val successor = digits.toIntOrNull()?.plus(1) ?: return null
            return key.substring(0, after) + number.dropLast(digits.length) + successor
        }

        /**
         * ("附图", "3") -> "figure-A3"; ("Fig.", "２") -> "figure-2"; ("图", "十二") -> "figure-12".
         */
        fun key(labelWord: String, number: String): String =
            // an appendix label (附) marks its number with an "A"
            "${fromLabelWord(labelWord).name.lowercase()}-" +
                (if (labelWord.startsWith("附")) "A" else "") +
                number.normalizedNumber()

        /** Folds a number to its key form: a Chinese numeral to its value, other
         *  digits and separators to ASCII, letters to upper case. */
        private fun String.normalizedNumber(): String {
            // A string that is not a Chinese numeral returns null here and is then folded
            // character by character.
            chineseNumeralValue(this)?.let { return it.toString() }
            val sb = StringBuilder()
            for (ch in this) {
                // For example, '３' (0xFF13) - 0xFF10 + '0' gives '3'.
                val folded = when (val code = ch.code) {
                    // fullwidth, Arabic-Indic and Extended Arabic-Indic digits,
                    // dash variants and the fullwidth full stop fold into ASCII
                    in '０'.code..'９'.code -> code - 0xFF10 + '0'.code
                    in '٠'.code..'٩'.code -> code - 0x0660 + '0'.code
                    in '۰'.code..'۹'.code -> code - 0x06F0 + '0'.code
                    '－'.code, '‐'.code, '‑'.code, '‒'.code, '–'.code, '—'.code, '−'.code -> '-'.code
                    '．'.code -> '.'.code
                    else -> code
                }
                sb.appendCodePoint(folded)
            }
            // lettered and Roman numbers compare case-insensitively ("IV" = "iv")
            return sb.toString().uppercase()
        }

        /** The label and number groups of the first numbered-caption pattern
         *  that matches, so the key and the label text come from one match. */
        private fun numberedCaptionMatch(text: String): Pair<MatchGroup, MatchGroup>? {
            val normalized = spaced(text)
            // The first pattern that matches wins, so Latin captions take precedence over CJK and
            // then Arabic and Hebrew ones.
            for (regex in numberedCaptionRegexes) {
                val match = regex.find(normalized) ?: continue
                // Every pattern in numberedCaptionRegexes puts the label word in group 1 and the
                // number in group 2.
                if (match.groupValues.size < 3) continue
                val label = match.groups[1] ?: continue
                val number = match.groups[2] ?: continue
                return label to number
            }
            return null
        }

        fun captionKey(text: String): String? =
            numberedCaptionMatch(text)?.let { (label, number) ->
                key(label.value, number.value)
            }

        /** The key cut to the integer before the first dot ("figure-4.2" ->
         *  "figure-4"), when the number is dotted digits only. */
        fun leadingIntegerKey(key: String): String? {
            // "figure-4.2.1" -> "figure-4". "figure-S4.2" and "figure-4.a" give null.
            val after = key.indexOf('-').let { if (it < 0) return null else it + 1 }
            val number = key.substring(after)
            val dot = number.indexOf('.')
            // Also rejects a number that starts with a dot.
            if (dot <= 0) return null
            // only a purely numeric leading part counts
            if (number.substring(0, dot).any { it !in '0'..'9' }) return null
            if (number.substring(dot + 1).any { it !in '0'..'9' && it != '.' }) return null
            return key.substring(0, after) + number.substring(0, dot)
        }

        private val chineseDigits = mapOf(
            '一' to 1, '二' to 2, '三' to 3, '四' to 4, '五' to 5,
            '六' to 6, '七' to 7, '八' to 8, '九' to 9
        )

        /** The value of a Chinese numeral from one to ninety-nine, or null. */
        fun chineseNumeralValue(numeral: String): Int? {
            // "十" = 10, "二十" = 20, "十三" = 13, "九十九" = 99. An empty string gives null.
            val tens = numeral.indexOf('十')
            if (tens < 0) {
                return if (numeral.length == 1) chineseDigits[numeral[0]] else null
            }
            // only 十, X十, 十X and X十X
            if (tens > 1 || numeral.length - tens > 2) return null
            val head = if (tens == 0) 1 else chineseDigits[numeral[0]] ?: return null
            val unit = if (tens + 1 < numeral.length) {
                // A second 十 ("十十") is not a digit, so it gives null.
                chineseDigits[numeral[tens + 1]] ?: return null
            } else 0
            return head * 10 + unit
        }

        // An unnumbered CJK caption: a label, whitespace, then text that starts
        // with neither hiragana nor a digit.
        private val cjkUnnumberedCaptionRegex = Regex("^(図|图|圖|表)[\\s　]+(?![ぁ-ん0-9０-９])\\S")

        /** The caption's label and number as written in the text. */
        fun labelText(text: String): String? =
            numberedCaptionMatch(text)?.let { (label, number) ->
                text.substring(label.range.first, number.range.last + 1)
            }

        /** The caption's label for a list, with a space restored between a
         *  label word and a number run into it ("Figure3" -> "Figure 3"). */
        fun listLabel(text: String): String? =
            labelText(text)?.trim()?.let { lostLabelSpace.replace(it, "\$1 ") }

        /**
         * At least three letters are required, so "Figure3" and "Fig3" gain a space, but "S2" and
         * "Fig.3" are left unchanged.
         */
        private val lostLabelSpace = Regex("^([A-Za-z]{3,})(?=[0-9])")

        /**
         * The order sets precedence in numberedCaptionMatch.
         */
        private val numberedCaptionRegexes =
            listOf(captionRegex, cjkCaptionRegex, cjkCompactCaptionRegex, rtlCaptionRegex)

        /** Replaces Unicode space separators, which \s does not match, with plain
         *  spaces, so one matching rule serves every writing system. */
        internal fun spaced(text: String): String =
            if (text.any { it != ' ' && Character.getType(it).toByte() == Character.SPACE_SEPARATOR })
                /**
                 * One character is replaced by one character, so the length is kept and match
                 * offsets found in the spaced text also index the original text (labelText and
                 * strayCaptionPrefixEnd rely on this).
                 */
                text.map { if (Character.getType(it).toByte() == Character.SPACE_SEPARATOR) ' ' else it }.joinToString("")
            else text

        /** Every label reference in the text: Latin ones first, then CJK, then
         *  Arabic and Hebrew ones. */
        fun mentionMatches(text: String): List<MatchResult> {
            val flat = spaced(text)
            // The results are grouped by script, not sorted by position. Within each group they
            // are in document order.
            return mentionRegex.findAll(flat).toList() +
                cjkMentionRegex.findAll(flat) + rtlMentionRegex.findAll(flat)
        }

        /** Where the label starts on a line whose caption is preceded by stray
         *  tokens. Null when the line already starts with a caption, holds no
         *  such label, or the label's number is lettered. */
        fun strayCaptionPrefixEnd(text: String): Int? {
            val flat = spaced(text)
            // The pattern is anchored without MULTILINE, so this tests only the start of the text.
            if (captionRegex.containsMatchIn(flat)) return null
            val match = strayPrefixedCaptionRegex.find(flat) ?: return null
            // lettered numbers ("Table S2:") are not taken for stray captions
            if (match.groups[3]?.value?.let { isLettered(it) } == true) return null
            return match.groups[1]?.range?.first
        }

        /** Whether a number starts with a letter and holds a digit ("S2", "A1"). */
        internal fun isLettered(number: String) =
            number.firstOrNull()?.isLetter() == true && number.any { it.isDigit() }

        fun captionNumberIsLettered(text: String): Boolean =
            captionRegex.find(spaced(text))?.groups?.get(2)?.value?.let(::isLettered) == true

        /** Whether the text is a caption: a numbered one, or an unnumbered CJK
         *  one. */
        fun isCaption(text: String): Boolean {
            val flat = spaced(text)
            // The text is already spaced; spacing it again leaves it unchanged.
            if (numberedCaptionMatch(flat) != null) {
                // a leading label followed by further labels listed after a
                // semicolon is a list note, not a caption
                return !captionRegex.containsMatchIn(flat) || !LISTED_LABEL.containsMatchIn(flat)
            }
            // Only CJK captions may be unnumbered.
            return cjkUnnumberedCaptionRegex.containsMatchIn(flat)
        }
    }
}
