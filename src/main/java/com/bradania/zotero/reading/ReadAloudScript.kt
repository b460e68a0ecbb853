/*
 * Turns reading blocks into numbered spoken sentences that keep highlight spans into the source
 * text, and labels their languages. sentences groups consecutive blocks chained by
 * continuesIntoNext and joins their text with single spaces. cutSentences then splits the joined
 * text with a locale sentence BreakIterator, or keeps it whole for headings. It rejoins breaks
 * that fall after known abbreviations, removes the citation ranges found by skippedRanges, and
 * maps each sentence back to offsets in each block. The language passes work on that output using
 * the languageOf letter counts, and two of them take the page language as a parameter, such as the
 * result of dominantLanguage.
 */
package com.bradania.zotero.reading

import java.text.BreakIterator
import java.util.Locale
import kotlin.math.max
import kotlin.math.min

/**
 * 把阅读块切分为朗读句，并从朗读文本中剔除编号引注与作者-年份引注。
 */
object ReadAloudScript {
    /** 句号结尾但不应断句的常见缩写；出现时把相邻两边并为同一朗读句。 */
    private val nonTerminal = setOf(
        "al.", "fig.", "figs.", "eq.", "eqs.", "ref.", "refs.", "e.g.", "i.e.",
        "cf.", "vs.", "approx.", "no.", "vol.", "pp.", "sec.", "ch.", "tab.",
        "dr.", "mr.", "ms.",
    )

    /** 括号内的作者-年份引注，含中日韩写法。 */
    private val authorYear = Regex(
        "[(（]\\s*(?:e\\.g\\.,?\\s*|see\\s+|cf\\.\\s*)?" +
        "[\\p{Lu}\\p{Lo}][\\p{L}'’\\-]*(?:\\s+(?:et\\s+al\\.?|and|&|und|y|et|[\\p{Lu}\\p{Lo}][\\p{L}'’\\-]*|等|ら|他))*,?\\s*" +
        "(?:1[6-9]|20)\\d{2}[a-z]?(?:,\\s*(?:1[6-9]|20)\\d{2}[a-z]?)*(?:,\\s*(?:p|pp)\\.\\s*[\\d–-]+)?" +
        "(?:\\s*[;；]\\s*(?:e\\.g\\.,?\\s*|see\\s+|cf\\.\\s*)?" +
        "[\\p{Lu}\\p{Lo}][\\p{L}'’\\-]*(?:\\s+(?:et\\s+al\\.?|and|&|und|y|et|[\\p{Lu}\\p{Lo}][\\p{L}'’\\-]*|等|ら|他))*,?\\s*" +
        "(?:1[6-9]|20)\\d{2}[a-z]?(?:,\\s*(?:1[6-9]|20)\\d{2}[a-z]?)*(?:,\\s*(?:p|pp)\\.\\s*[\\d–-]+)?)*" +
        "\\s*[)）]",
    )

    /**
     * Matches bracketed lists or ranges of one- to three-digit numbers, such as "[3]", "[1, 4]" or
     * "[2–5]"; "[1234]" does not match.
     */
    private val numbered = Regex("""\[(\d{1,3}(?:\s*[,;]\s*\d{1,3}|\s*[-–—]\s*\d{1,3})*)\]""")

    fun sentences(
        blocks: List<ReadAloudBlock>,
        locale: Locale = Locale.getDefault(),
    ): List<ReadAloudSentence> {
        val output = ArrayList<ReadAloudSentence>()
        // Counts only groups that produce at least one sentence, so paragraph numbers stay
        // consecutive.
        var paragraph = 0
        var index = 0
        while (index < blocks.size) {
            val block = blocks[index]
            val text = block.text
            if (!isRead(block.type) || text.isNullOrBlank()) {
                index += 1
                continue
            }
            val parts = ArrayList<Pair<String, String>>()
            parts += block.id to text
            var current = block
            // The group grows while the latest merged block continues into the next one, and stops
            // at a block whose type differs from the first block's type or whose text is null.
            while (current.continuesIntoNext && index + 1 < blocks.size) {
                val next = blocks[index + 1]
                if (next.type != block.type || next.text == null) break
                index += 1
                current = next
                parts += next.id to next.text!!
            }
            index += 1
            // Headings are spoken as one unit and are never split into sentences.
            val cut = cutSentences(parts, block.type == "heading", locale)
            // cutSentences returns zero placeholders; index becomes the position across all
            // groups.
            cut.forEach { output += it.copy(index = output.size, paragraph = paragraph) }
            if (cut.isNotEmpty()) paragraph += 1
        }
        return output
    }

    /** 只有标题和正文进入朗读。 */
    fun isRead(type: String): Boolean = type == "heading" || type == "paragraph"

    /**
     * 按原文顺序拼接各句，超过3000字符后停止采样，再判定整体语言。
     */
    fun dominantLanguage(sentences: List<ReadAloudSentence>): String? {
        val builder = StringBuilder()
        for (sentence in sentences) {
            builder.append(sentence.spoken).append(' ')
            // The length is checked after appending, so the sample can pass 3000 characters by one
            // sentence.
            if (builder.length > 3_000) break
        }
        return languageOf(builder)
    }

    /** 句长至少40字符且检测语言与整页不同时，为该句单独标注语言。 */
    fun assignLanguages(
        sentences: List<ReadAloudSentence>,
        document: String?,
    ): List<ReadAloudSentence> {
        // Without a page language, no sentence gets its own label.
        if (document == null) return sentences
        return sentences.map { sentence ->
            if (sentence.spoken.length < 40) return@map sentence
            val detected = languageOf(sentence.spoken)
            if (detected == null || detected == document) sentence else sentence.copy(language = detected)
        }
    }

    /**
     * 只为日文句生成假名reading；span不变。
     */
    fun withJapaneseReadings(
        sentences: List<ReadAloudSentence>,
        document: String?,
    ): List<ReadAloudSentence> = sentences.map { sentence ->
        val effective = sentence.language ?: document
        // A sentence's own language wins over the page language.
        if (effective != "ja") return@map sentence
        val reading = ReadAloudLexicon.japanese(sentence.spoken)
        // Only spoken is replaced, so spans still point at the original characters for
        // highlighting.
        if (reading == sentence.spoken) sentence else sentence.copy(spoken = reading)
    }

    /** 按码点统计假名、汉字、谚文与拉丁字母来判定语言代码；没有任何字母时返回null。 */
    internal fun languageOf(text: CharSequence): String? {
        var kana = 0; var cjk = 0; var hangul = 0; var latin = 0
        var index = 0
        while (index < text.length) {
            val point = Character.codePointAt(text, index)
            when {
                point in 0x3040..0x30FF -> kana++
                point in 0x4E00..0x9FFF || point in 0x3400..0x4DBF -> cjk++
                point in 0xAC00..0xD7AF -> hangul++
                Character.isLetter(point) && point < 0x250 -> latin++
            }
            // Advances by whole code points so surrogate pairs are counted once.
            index += Character.charCount(point)
        }
        if (kana == 0 && cjk == 0 && hangul == 0 && latin == 0) return null
        // 拉丁字母远多于CJK字符时视为英文；假名证明日语，其次比较谚文与汉字数量。
        if (latin > (kana + cjk + hangul) * 3) return "en"
        // For example, 5 Latin letters and 2 kana give 5 > 6, which is false, so the result is
        // "ja".
        if (kana > 0) return "ja"
        if (hangul > cjk) return "ko"
        if (cjk > 0) return "zh"
        return "en"
    }

    private fun cutSentences(
        parts: List<Pair<String, String>>,
        wholeUnit: Boolean,
        locale: Locale,
    ): List<ReadAloudSentence> {
        val builder = StringBuilder()
        val starts = ArrayList<Int>()
        // starts holds each part's offset in the joined text; for parts "ab" and "cd" the joined
        // text is "ab cd" and starts is [0, 3].
        parts.forEachIndexed { index, (_, text) -> if (index > 0) builder.append(' '); starts += builder.length; builder.append(text) }
        val joined = builder.toString()
        val skippedRanges = skippedRanges(joined)
        val ranges = if (wholeUnit) listOf(joined.indices) else {
            val breaks = BreakIterator.getSentenceInstance(locale).apply { setText(joined) }
            val out = ArrayList<IntRange>()
            var start = breaks.first()
            var end = breaks.next()
            while (end != BreakIterator.DONE) {
                out += start until end
                start = end
                end = breaks.next()
            }
            mergeAbbreviationBreaks(out, joined)
        }
        val output = ArrayList<ReadAloudSentence>()
        ranges.forEach { raw ->
            var range = trimmed(raw, joined)
            if (range.isEmpty()) return@forEach
            val spoken = spokenText(joined, range, skippedRanges)
            // Drops pieces left with no letters, such as a stray "[3]." after a sentence break,
            // and single-token links.
            if (!spoken.any(Char::isLetter) || isBareLink(spoken)) return@forEach
            val spans = ArrayList<ReadAloudSpan>()
            parts.forEachIndexed { index, (id, text) ->
                val pStart = starts[index]
                val pEnd = pStart + text.length
                // Clips the sentence to each part. For "ab cd" and range 1..3, part one gets [1,2)
                // and part two gets [0,1); the joining space belongs to no span.
                val from = max(range.first, pStart)
                val to = min(range.last + 1, pEnd)
                if (to > from) spans += ReadAloudSpan(id, from - pStart, to - pStart)
            }
            if (spans.isNotEmpty()) output += ReadAloudSentence(0, spoken, spans, 0)
        }
        return output
    }

    private fun mergeAbbreviationBreaks(ranges: List<IntRange>, text: String): List<IntRange> {
        val output = ArrayList<IntRange>()
        ranges.forEach { next ->
            val previous = output.lastOrNull()
            // The previous range is trimmed first so trailing whitespace does not hide "al."; the
            // merged range keeps growing, so chained abbreviations fold into one sentence.
            if (previous != null && endsOnAbbreviation(trimmed(previous, text), text)) {
                output[output.lastIndex] = IntRange(previous.first, next.last)
            } else {
                output += next
            }
        }
        return output
    }

    private fun endsOnAbbreviation(range: IntRange, text: String): Boolean {
        if (range.isEmpty()) return false
        // The last whitespace-separated token is lowercased so "Fig." matches "fig.".
        val final = text.substring(range.first, range.last + 1)
            .split(Regex("""\s+"""))
            .lastOrNull()
            ?.lowercase(Locale.ROOT) ?: return false
        return final in nonTerminal
    }

    private fun trimmed(range: IntRange, text: String): IntRange {
        var first = range.first
        var last = range.last + 1
        while (first < last && text[first].isWhitespace()) first += 1
        while (last > first && text[last - 1].isWhitespace()) last -= 1
        // An all-whitespace range comes back empty.
        return first until last
    }

    private fun spokenText(text: String, range: IntRange, skipped: List<IntRange>): String {
        val output = StringBuilder()
        var cursor = range.first
        val end = range.last + 1
        // Overlapping numbered and author-year matches are handled by max, for example 5..9 and
        // 7..12 leave the cursor at 13.
        skipped.filter { it.last >= range.first && it.first < end }.forEach {
            if (it.first > cursor) output.append(text, cursor, it.first)
            cursor = max(cursor, it.last + 1)
        }
        if (cursor < end) output.append(text, cursor, end)
        // For "result [3]." the skip gives "result .", and the punctuation rule turns it into
        // "result.".
        return output.toString().trim()
            .split(Regex("""\s+""")).joinToString(" ")
            .replace(Regex("""\s+([.,;:!?)\]、。，．：；！？）])"""), "$1")
    }

    /**
     * Counts as a link only when the text has no space, so a sentence that begins with "10." is
     * kept.
     */
    private fun isBareLink(text: String): Boolean {
        val lower = text.lowercase(Locale.ROOT)
        return (lower.startsWith("http://") || lower.startsWith("https://") ||
            lower.startsWith("doi:") || lower.startsWith("www.") || lower.startsWith("10.")) &&
            !text.contains(' ')
    }

    /** 编号引注与作者-年份引注的区间，按起点排序；朗读文本跳过这些区间。 */
    fun skippedRanges(text: String): List<IntRange> =
        (numbered.findAll(text).map { it.range } + authorYear.findAll(text).map { it.range })
            .sortedBy(IntRange::first)
            .toList()
}
