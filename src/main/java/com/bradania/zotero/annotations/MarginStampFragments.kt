/*
 * Finds, in a text, the longest stretch that repeats one of a set of stamp strings mentioning
 * "download", matching on a folded key form that ignores case, spaces, accents and some joiner
 * characters. records turns each qualifying stamp into a Record: its key sequence, an index of
 * adjacent key pairs, the key positions where a partial match may begin or end, and an optional
 * name range. piece then builds the text's skeleton, seeds matches from that pair index, extends
 * them, and passes each one to judged for boundary and length checks. skeleton is the shared
 * mapping from text to keys, and its source and sourceEnd arrays turn key matches back into
 * character ranges of the original text.
 */
package com.bradania.zotero.annotations

import java.text.Normalizer

object MarginStampFragments {

    /**
     * Minimum key count of an accepted partial piece; see judged.
     */
    const val PIECE_MIN_LENGTH: Int = 24

    /**
     * Lower minimum used when a piece overlaps the record's name range, and also the minimum seed
     * match length in piece, capped at the record length.
     */
    const val NAME_PIECE_MIN_LENGTH: Int = 12

    /**
     * A stamp is skipped when, after trimming, it is shorter than minLength chars, yields fewer
     * than two keys, lacks the "download" key run, or repeats the keys of an earlier record, so
     * the first of any duplicates wins. Records come back in input order.
     */
    fun records(stamps: Collection<String>, minLength: Int): List<Record> {
        val result = ArrayList<Record>()
        for (raw in stamps) {
            val number = raw.trim()
            if (number.length < minLength) continue
            val shape = skeleton(number)
            if (shape.size < 2) continue
            if (!contains(DOWNLOAD, shape.keys)) continue
            if (result.any { it.keys.contentEquals(shape.keys) }) continue
            val name = name(number, shape)
            val edges = HashSet<Int>()
            var blank = false
            var mark = false
            var p = 0
            // Marks edges at each line break, and at each uppercase letter that follows whitespace
            // after one of the three marked punctuation codes. Ignorable characters leave both
            // flags unchanged.
            while (p < number.length) {
                val code = Character.codePointAt(number, p)
                if (isNewline(code)) {
                    edges.add(keyAt(p, shape))
                } else if (!isSpace(code)) {
                    if (!isIgnorable(code)) {
                        if (blank && mark && Character.isUpperCase(code)) edges.add(keyAt(p, shape))
                        blank = false
                        mark = code == 46 || code == 33 || code == 63
                    }
                    p += Character.charCount(code)
                    continue
                }
                blank = true
                p += Character.charCount(code)
            }
            // Edges at key 0 or at the end add nothing, because judged already accepts record
            // starts and ends. Edges after the name's first key and up to its last are dropped, so
            // a piece cannot begin or end mid-name.
            edges.removeIf { it <= 0 || it >= shape.size || name != null && it > name.first && it < name.last + 1 }
            // Maps each adjacent key pair, packed by pair, to every position where it starts, so
            // piece can seed matches without scanning whole records.
            val starts = HashMap<Long, IntList>()
            for (k in 0 until shape.size - 1) {
                starts.getOrPut(pair(shape.keys[k], shape.keys[k + 1])) { IntList(2) }.add(k)
            }
            result.add(Record(shape.keys, edges, name, starts.mapValues { it.value.toArray() }))
        }
        return result
    }

    /**
     * Unlike records, this keeps the untrimmed original strings and keeps duplicates. It also does
     * not require two keys.
     */
    fun downloadRecords(stamps: Collection<String>, minLength: Int): List<String> {
        val result = ArrayList<String>()
        for (raw in stamps) {
            val number = raw.trim()
            if (number.length < minLength) continue
            if (contains(DOWNLOAD, skeleton(number).keys)) result.add(raw)
        }
        return result
    }

    /**
     * keys is the stamp's skeleton, edges holds the key indices where a partial match may start or
     * end, name is the key range of the name words, and starts is the pair index built in records.
     */
    class Record(
        val keys: IntArray,
        val edges: Set<Int>,
        val name: IntRange?,
        val starts: Map<Long, IntArray>,
    )

    /**
     * Returns the char range in text of the best piece, or null. At each text position t, every
     * record position s that shares the key pair at t is tried. The longest accepted piece wins,
     * and ties go to the smaller key start: of two 30-key pieces at keys 5 and 2, the one at 2 is
     * kept.
     */
    fun piece(records: List<Record>, text: CharSequence): IntRange? {
        if (records.isEmpty()) return null
        val shape = skeleton(text)
        val size = shape.size
        var best: IntRange? = null
        var length = -1
        var start = 0
        for (record in records) {
            val tail = record.keys.size
            val overlap = minOf(NAME_PIECE_MIN_LENGTH, tail)
            for (t in 0 until size - 1) {
                val starts = record.starts[pair(shape.keys[t], shape.keys[t + 1])] ?: continue
                for (s in starts) {
                    // Alignments that also match one key to the left are skipped, so each common
                    // run is judged only from its leftmost start.
                    if (t > 0 && s > 0 && shape.keys[t - 1] == record.keys[s - 1]) continue
                    var l = 2
                    // The pair lookup already matched two keys, so extension starts at l = 2 and
                    // stops at either end or at the first mismatch.
                    while (t + l < size && s + l < tail && shape.keys[t + l] == record.keys[s + l]) l += 1
                    if (l < overlap) continue
                    val found = judged(t, t + l, s, s + l, record, shape, text) ?: continue
                    if (found.length > length || found.length == length && found.start < start) {
                        length = found.length
                        start = found.start
                        best = found.range
                    }
                }
            }
        }
        return best
    }

    /**
     * Growable int buffer. Capacity is at least 4, so doubling a full buffer always grows it.
     */
    private class IntList(capacity: Int) {
        private var data = IntArray(maxOf(capacity, 4))
        var size: Int = 0
            private set

        fun add(value: Int) {
            if (size == data.size) data = data.copyOf(size * 2)
            data[size++] = value
        }

        fun toArray(): IntArray = data.copyOf(size)
    }

    /**
     * length and start count keys; range counts chars of the text.
     */
    private class Found(val length: Int, val start: Int, val range: IntRange)

    /**
     * Bounds are key indices with exclusive ends: t indexes the text skeleton and s the record. A
     * match covering the whole record is taken as is. Otherwise at least one end must lie at a
     * record start, record end or edge. The other end is trimmed inward to a word boundary in the
     * text, and s moves with t to keep them aligned.
     */
    private fun judged(
        tStart: Int,
        tEnd: Int,
        sStart: Int,
        sEnd: Int,
        record: Record,
        words: Skeleton,
        text: CharSequence,
    ): Found? {
        var t0 = tStart
        var t1 = tEnd
        var s0 = sStart
        var s1 = sEnd
        val tail = record.keys.size
        if (s0 == 0 && s1 == tail) return Found(tail, t0, words.source[t0] until words.sourceEnd[t1 - 1])
        val lefted = s0 == 0 || s0 in record.edges
        val righted = s1 == tail || s1 in record.edges
        if (!lefted && !righted) return null
        if (!lefted) while (t0 < t1 && !startsWord(t0, words, text)) { t0 += 1; s0 += 1 }
        if (!righted) while (t1 > t0 && !endsWord(t1, words, text)) { t1 -= 1; s1 -= 1 }
        val length = t1 - t0
        if (length <= 0) return null
        val name = record.name
        // A piece overlapping the record's name range may be shorter.
        val crossesName = name != null && s0 < name.last + 1 && s1 > name.first
        /**
         * For example, a 15-key trimmed piece passes only if it crosses the name, while a 24-key
         * piece passes either way.
         */
        if (length < PIECE_MIN_LENGTH && !(crossesName && length >= NAME_PIECE_MIN_LENGTH)) return null
        var lowered = words.source[t0]
        var lifted = words.sourceEnd[t1 - 1]
        /**
         * Ignorable chars produce no keys, so on a trimmed side the char range is widened over any
         * such chars next to it.
         */
        if (!lefted) while (lowered > 0 && isIgnorable(text[lowered - 1].code)) lowered -= 1
        if (!righted) while (lifted < text.length && isIgnorable(text[lifted].code)) lifted += 1
        return Found(length, t0, lowered until lifted)
    }

    /**
     * A key that shares its source char with the previous key comes from the middle of one
     * decomposed char, so it cannot start a word. Otherwise the word starts if scanning backward
     * over ignorable non-break chars reaches the text start or a break char.
     */
    private fun startsWord(k: Int, words: Skeleton, text: CharSequence): Boolean {
        if (k > 0 && words.source[k - 1] == words.source[k]) return false
        var i = words.source[k] - 1
        while (i >= 0 && isIgnorable(text[i].code) && !isBreak(text[i].code)) i -= 1
        return i < 0 || isBreak(text[i].code)
    }

    /**
     * Mirror of startsWord for the char after key k-1. When k equals size it is the skeleton end,
     * and the shared-source test is skipped.
     */
    private fun endsWord(k: Int, words: Skeleton, text: CharSequence): Boolean {
        if (k < words.size && words.source[k] == words.source[k - 1]) return false
        var i = words.sourceEnd[k - 1]
        while (i < text.length && isIgnorable(text[i].code) && !isBreak(text[i].code)) i += 1
        return i >= text.length || isBreak(text[i].code)
    }

    class Skeleton(val keys: IntArray, val source: IntArray, val sourceEnd: IntArray) {
        val size get() = keys.size
    }

    /**
     * Each key records the char span [source, sourceEnd) it came from, so several keys from one
     * decomposed char share a span. Non-ASCII chars are NFKD-decomposed, each part is lowercased,
     * and spaces, ignorables and non-spacing marks are dropped, so an accented letter and its
     * plain form give the same key.
     */
    fun skeleton(text: CharSequence): Skeleton {
        // Buffers are sized by text length; decompositions that yield more keys than chars make
        // them grow.
        val keys = IntList(text.length)
        val source = IntList(text.length)
        val sourceEnd = IntList(text.length)
        var p = 0
        while (p < text.length) {
            val code = Character.codePointAt(text, p)
            val width = Character.charCount(code)
            if (!isSpace(code) && !isIgnorable(code)) {
                if (code < 0x80) {
                    keys.add(if (code in 65..90) code + 32 else code)
                    source.add(p)
                    sourceEnd.add(p + width)
                } else {
                    val folded = Normalizer.normalize(String(Character.toChars(code)), Normalizer.Form.NFKD)
                    var q = 0
                    while (q < folded.length) {
                        val part = Character.codePointAt(folded, q)
                        q += Character.charCount(part)
                        val lower = String(Character.toChars(part)).lowercase()
                        var r = 0
                        while (r < lower.length) {
                            val k = Character.codePointAt(lower, r)
                            r += Character.charCount(k)
                            if (isSpace(k) || isIgnorable(k) || Character.getType(k) == Character.NON_SPACING_MARK.toInt()) continue
                            keys.add(k)
                            source.add(p)
                            sourceEnd.add(p + width)
                        }
                    }
                }
            }
            p += width
        }
        return Skeleton(keys.toArray(), source.toArray(), sourceEnd.toArray())
    }

    /**
     * Linear scan that returns the first key whose source char is at or after index, or size if
     * there is none.
     */
    private fun keyAt(index: Int, shape: Skeleton): Int {
        for (k in 0 until shape.size) if (shape.source[k] >= index) return k
        return shape.size
    }

    // Key range of the words after "by"/"via" (up to "on"/"at") that follow a
    // word starting with "download", or null if there is none.
    private fun name(form: String, shape: Skeleton): IntRange? {
        data class Word(val span: IntRange, val text: String)
        val words = ArrayList<Word>()
        var start = -1
        var p = 0
        // Running p one past the end, with code -1, flushes the last word.
        while (p <= form.length) {
            val code = if (p < form.length) Character.codePointAt(form, p) else -1
            if (code < 0 || isSpace(code)) {
                if (start >= 0) {
                    words.add(Word(start until p, form.substring(start, p).lowercase()))
                    start = -1
                }
            } else if (start < 0) start = p
            p += if (code < 0) 1 else Character.charCount(code)
        }
        val anchor = words.indexOfFirst { it.text.startsWith("download") }
        if (anchor < 0) return null
        var by = -1
        for (k in anchor + 1 until words.size) if (words[k].text == "by" || words[k].text == "via") {
            by = k
            break
        }
        if (by < 0 || by + 1 >= words.size) return null
        var on = words.size
        for (k in by + 1 until words.size) if (words[k].text == "on" || words[k].text == "at") {
            on = k
            break
        }
        if (on <= by + 1) return null
        // from is the first key of the word after "by"/"via", and to is the first key at or after
        // the char following the word before "on"/"at". An empty key range yields null.
        val from = keyAt(words[by + 1].span.first, shape)
        val to = keyAt(words[on - 1].span.last + 1, shape)
        return if (from < to) from until to else null
    }

    /**
     * Plain sliding comparison; true when needle occurs as a contiguous run in haystack.
     */
    private fun contains(needle: IntArray, haystack: IntArray): Boolean {
        if (haystack.size < needle.size) return false
        val last = haystack.size - needle.size
        outer@ for (k in 0..last) {
            for (n in needle.indices) if (haystack[k + n] != needle[n]) continue@outer
            return true
        }
        return false
    }

    // Whitespace or a zero-width space.
    private fun isBreak(cp: Int): Boolean = isSpace(cp) || cp == 0x200B

    private fun isSpace(cp: Int): Boolean =
        cp in 0x09..0x0D || cp == 0x20 || cp == 0x85 || cp == 0xA0 || cp == 0x1680 ||
            cp in 0x2000..0x200A || cp == 0x2028 || cp == 0x2029 || cp == 0x202F ||
            cp == 0x205F || cp == 0x3000

    /**
     * Chars that skeleton drops outright, so text broken up by them still matches.
     */
    private fun isIgnorable(cp: Int): Boolean =
        cp == 0x2D || cp == 0xAD || cp in 0x200B..0x200D || cp in 0x2010..0x2015 ||
            cp == 0x2060 || cp == 0x2212 || cp == 0xFE58 || cp == 0xFE63 ||
            cp == 0xFEFF || cp == 0xFF0D || cp == 0xFFFE

    private fun isNewline(cp: Int): Boolean =
        cp in 0x0A..0x0D || cp == 0x85 || cp == 0x2028 || cp == 0x2029

    /**
     * Packs a into the high 32 bits and b into the low 32 bits, masking b so a negative value
     * cannot spill into a's bits.
     */
    private fun pair(a: Int, b: Int): Long = (a.toLong() shl 32) or (b.toLong() and 0xffffffffL)

    // Code points of "download".
    private val DOWNLOAD = intArrayOf(0x64, 0x6F, 0x77, 0x6E, 0x6C, 0x6F, 0x61, 0x64)
}
