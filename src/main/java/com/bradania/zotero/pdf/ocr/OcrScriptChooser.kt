/*
 * Chooses which OCR script to read each page with, and carries that choice over to later pages.
 * readPage reads a page in the current script and may read it again in Japanese (from Latin or
 * Chinese) and then in Chinese (from Japanese), keeping whichever reading the pick methods prefer;
 * afterCjk can then switch back to Latin. Each reading is reduced to a Reading of character counts
 * and confidence. The want and pick methods compare Readings and update current, probed and
 * checkedForKana, which decide how eagerly later pages are read again.
 */
package com.bradania.zotero.pdf.ocr

import java.util.Locale

class OcrScriptChooser(start: OcrScript) {
    var current: OcrScript = start
        private set

    /**
     * False only when starting in Latin, so the first Latin page is always also read in Japanese.
     * Once pick or afterCjk sets it, only sparse or doubtful Latin pages are.
     */
    private var probed = start != OcrScript.LATIN
    /**
     * False only when starting in Chinese, so the first Chinese page is always checked for kana.
     */
    private var checkedForKana = start != OcrScript.CHINESE

    /**
     * Calls read once in the current script and at most twice more. The Japanese pass runs before
     * the Chinese check, so a page just moved from Latin to Japanese can move on to Chinese in the
     * same call.
     */
    suspend fun readPage(read: suspend (OcrScript) -> List<OcrLine>): List<OcrLine> {
        var lines = read(current)
        var stats = reading(lines)
        when (current) {
            OcrScript.LATIN -> if (wantsJapaneseOpinion(stats)) {
                val japanese = read(OcrScript.JAPANESE)
                val japaneseStats = reading(japanese)
                if (pick(stats, japaneseStats) == OcrScript.JAPANESE) {
                    lines = japanese
                    stats = japaneseStats
                }
            }
            OcrScript.CHINESE -> if (wantsKanaCheck(stats)) {
                val japanese = read(OcrScript.JAPANESE)
                val japaneseStats = reading(japanese)
                if (pickAfterKanaCheck(japaneseStats) == OcrScript.JAPANESE) {
                    lines = japanese
                    stats = japaneseStats
                }
            }
            OcrScript.JAPANESE -> Unit
        }
        // After a kana check picks Japanese, hasKana is true, so readsAsChinese is false and this
        // pass is skipped.
        if (wantsChineseOpinion(stats)) {
            val chinese = read(OcrScript.CHINESE)
            val chineseStats = reading(chinese)
            if (pickChinese(stats, chineseStats) == OcrScript.CHINESE) {
                lines = chinese
                stats = chineseStats
            }
        }
        // Runs on whichever reading was kept, so a CJK choice can fall back to Latin on the same
        // page.
        afterCjk(stats)
        return lines
    }

    fun wantsJapaneseOpinion(latin: Reading): Boolean {
        if (current != OcrScript.LATIN) return false
        if (!probed) return true
        // A reading with 30 visible characters, or 100 characters at a mean of 0.4, asks for
        // Japanese. A mean of 0, as on a page with no lines, is not treated as low.
        return latin.visibleCharacters < SPARSE_CHARACTERS ||
            (latin.meanConfidence > 0 && latin.meanConfidence < LOW_CONFIDENCE)
    }

    fun pick(latin: Reading, japanese: Reading): OcrScript {
        probed = true
        // With 100 visible and 20 CJK characters, the ratio is 0.2 and the count is 20, so
        // Japanese is chosen.
        if (
            japanese.cjkRatio >= CJK_MAJORITY &&
            japanese.cjkCharacters >= MIN_CJK_CHARACTERS
        ) {
            current = OcrScript.JAPANESE
            return OcrScript.JAPANESE
        }
        return OcrScript.LATIN
    }

    fun wantsChineseOpinion(japanese: Reading): Boolean =
        current == OcrScript.JAPANESE && japanese.readsAsChinese

    fun pickChinese(japanese: Reading, chinese: Reading): OcrScript {
        // A tie in confidence-weighted characters goes to Chinese.
        if (
            chinese.cjkCharacters >= MIN_CJK_CHARACTERS &&
            chinese.confidentCharacters >= japanese.confidentCharacters
        ) {
            current = OcrScript.CHINESE
            checkedForKana = true
            return OcrScript.CHINESE
        }
        return OcrScript.JAPANESE
    }

    fun wantsKanaCheck(chinese: Reading): Boolean {
        if (current != OcrScript.CHINESE) return false
        if (!checkedForKana) return true
        // Sparseness is judged on CJK characters here, not on all visible ones.
        return chinese.cjkCharacters < SPARSE_CHARACTERS ||
            (chinese.meanConfidence > 0 && chinese.meanConfidence < CJK_LOW_CONFIDENCE)
    }

    fun pickAfterKanaCheck(japanese: Reading): OcrScript {
        checkedForKana = true
        // Without enough kana the script stays Chinese, but the flag is still set. Later pages are
        // then checked only when sparse or doubtful.
        if (japanese.hasKana) {
            current = OcrScript.JAPANESE
            return OcrScript.JAPANESE
        }
        return OcrScript.CHINESE
    }

    fun afterCjk(reading: Reading) {
        if (current == OcrScript.LATIN) return
        // 80 or more visible characters with no CJK ones set Latin and probed. The next page is
        // then read in Japanese only if it is sparse or doubtful.
        if (reading.visibleCharacters >= LATIN_PAGE_CHARACTERS && reading.cjkCharacters == 0) {
            current = OcrScript.LATIN
            probed = true
        }
    }

    data class Reading(
        val visibleCharacters: Int,
        val cjkCharacters: Int,
        val meanConfidence: Float,
        val kanaCharacters: Int = 0,
        val confidentCharacters: Double = 0.0
    ) {
        /**
         * An empty page gives 0.0 rather than dividing by zero.
         */
        val cjkRatio: Double
            get() = if (visibleCharacters == 0) 0.0 else cjkCharacters.toDouble() / visibleCharacters

        /**
         * With 50 CJK characters, 5 kana are enough. With 200, 20 are needed, because the share
         * requirement outgrows MIN_KANA.
         */
        val hasKana: Boolean
            get() = kanaCharacters >= MIN_KANA && kanaCharacters >= cjkCharacters * KANA_SHARE

        // Plenty of CJK characters and no real share of kana among them.
        val readsAsChinese: Boolean
            get() = cjkCharacters >= CHINESE_CJK_CHARACTERS && !hasKana
    }

    companion object {
        const val MIN_KANA = 5

        // Kana must make up at least this share of the CJK characters to count as Japanese.
        const val KANA_SHARE = 0.10

        // A mean confidence below these marks a reading as doubtful enough to try another script.
        const val LOW_CONFIDENCE = 0.5f
        const val CJK_LOW_CONFIDENCE = 0.3f

        // The first preferred language that is Chinese, Japanese or Korean decides the starting script.
        private val CHINESE_LANGUAGES = setOf("zh", "yue", "cmn", "nan", "hak", "wuu", "lzh")
        private val OTHER_CJK_LANGUAGES = setOf("ja", "ko")

        /**
         * For [en, ja, zh] the result is Japanese, because ja comes first. Korean also maps to
         * Japanese, and a list with no CJK language gives Latin.
         */
        fun startingScript(languages: List<Locale>): OcrScript {
            val cjk = languages.firstOrNull { it.language in CHINESE_LANGUAGES + OTHER_CJK_LANGUAGES }
                ?: return OcrScript.LATIN
            return if (cjk.language in CHINESE_LANGUAGES) OcrScript.CHINESE else OcrScript.JAPANESE
        }

        const val MIN_CJK_CHARACTERS = 8

        // Readings with fewer characters than this are checked again in another script.
        const val SPARSE_CHARACTERS = 40

        // Share of CJK characters a Japanese reading needs to replace a Latin one.
        const val CJK_MAJORITY = 0.15

        const val CHINESE_CJK_CHARACTERS = 20

        // A page with this many visible characters and no CJK ones switches back to Latin.
        const val LATIN_PAGE_CHARACTERS = 80

        /**
         * Walks code points, so a surrogate pair counts as one character. The mean confidence is
         * per line rather than per character, and an empty list yields 0.
         */
        fun reading(lines: List<OcrLine>): Reading {
            var visible = 0
            var cjk = 0
            var kana = 0
            var confidence = 0.0
            var certain = 0.0
            for (line in lines) {
                confidence += line.confidence
                var onLine = 0
                var i = 0
                while (i < line.text.length) {
                    val cp = line.text.codePointAt(i)
                    if (!Character.isWhitespace(cp)) {
                        visible++
                        onLine++
                        if (OcrTextLayer.isCJK(cp)) cjk++
                        if (isKana(cp)) kana++
                    }
                    i += Character.charCount(cp)
                }
                // Weights each line's confidence by its count of non-whitespace code points.
                certain += line.confidence * onLine
            }
            return Reading(
                visibleCharacters = visible,
                cjkCharacters = cjk,
                meanConfidence = if (lines.isEmpty()) 0f else (confidence / lines.size).toFloat(),
                kanaCharacters = kana,
                confidentCharacters = certain
            )
        }

        // In a layer read only as Latin and Japanese, pages that read as Chinese are dropped so
        // they can be recognised again.
        fun withoutPagesToReadAgain(layer: OcrTextLayer): OcrTextLayer {
            // The layer is left as it is unless it has languages, includes Japanese, and has no
            // tag other than Latin or Japanese.
            if (
                layer.languages.isEmpty() ||
                OcrScript.JAPANESE.tag !in layer.languages ||
                layer.languages.any {
                    it != OcrScript.LATIN.tag && it != OcrScript.JAPANESE.tag
                }
            ) return layer
            val pages = layer.pages.filterNot { reading(it.lines).readsAsChinese }
            // Returns the same instance when no page is dropped.
            if (pages.size == layer.pages.size) return layer
            return layer.copy(pages = pages)
        }

        /**
         * Covers code points in the Hiragana, Katakana, Katakana Phonetic Extensions and halfwidth
         * katakana blocks.
         */
        fun isKana(cp: Int): Boolean =
            cp in 0x3041..0x3096 || cp in 0x309D..0x309F || cp in 0x30A1..0x30FA ||
                cp in 0x30FC..0x30FF || cp in 0x31F0..0x31FF || cp in 0xFF66..0xFF9D
    }
}
