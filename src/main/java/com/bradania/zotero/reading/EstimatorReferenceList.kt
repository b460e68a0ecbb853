package com.bradania.zotero.reading

import com.bradania.zotero.reading.DocumentStructureEstimator.Line
import com.bradania.zotero.reading.DocumentStructureEstimator.LineRole
import com.bradania.zotero.reading.citation.ReferenceEntry
import kotlin.math.abs

/**
 * A references heading, optionally bulleted or numbered, in the languages reference lists take.
 */
private val REFERENCES_HEADING = Regex(
    "^(?:[\u25A0\u25A1\u25AA\u25AB\u25FC\u25FB\u25FE\u25FD\u2B1B\u25CF\u25CB\u25C6\u25C7\u2022\u2023" +
        "\u25B6\u25BA\u2605\u2606][\\s\u3000]*)?(?:[0-9\uFF10-\uFF19\u0660-\u0669\u06F0-\u06F9]+" +
        "(?:[.\uFF0E][0-9\uFF10-\uFF19\u0660-\u0669\u06F0-\u06F9]+)*[.\uFF0E]?[\\s\u3000]+|" +
        "\u7B2C[0-9\uFF10-\uFF19\u4E00\u4E8C\u4E09\u56DB\u4E94\u516D\u4E03\u516B\u4E5D\u5341]" +
        "{1,3}[\u7BC0\u8282\u7AE0][\\s\u3000]*)?(?:(?:Supplementary|Supplemental|Supporting|" +
        "Additional|Appendix)[\\s\u3000]+)?(References[\\s\u3000]+and[\\s\u3000]+Notes|" +
        "Notes[\\s\u3000]+and[\\s\u3000]+References|References|Bibliography|Works Cited|" +
        "\u53C2\u8003\u6587\u732E|\u5F15\u7528\u6587\u732E|\u53C2\u8003\u30FB\u5F15\u7528\u6587\u732E|" +
        "\u6587\u732E\u4E00\u89A7|\u53C3\u8003\u6587\u737B|" +
        "\u53C2\u8003\u8D44\u6599|\u0627\u0644\u0645\u0631\u0627\u062C\u0639|" +
        "\u0627\u0644\u0645\u0635\u0627\u062F\u0631|" +
        "\u0642\u0627\u0626\u0645\u0629 \u0627\u0644\u0645\u0631\u0627\u062C\u0639|" +
        "\u05D1\u05D9\u05D1\u05DC\u05D9\u05D5\u05D2\u05E8\u05E4\u05D9\u05D4|" +
        "\u05DE\u05E7\u05D5\u05E8\u05D5\u05EA|\u05E8\u05E9\u05D9\u05DE\u05EA \u05DE\u05E7\u05D5\u05E8\u05D5\u05EA)" +
        "[\\s\u3000]*$",
    RegexOption.IGNORE_CASE
)

/**
 * A contents-page title, in the languages those back matters take. A title is a line of its own,
 * and this asks only whether that line is, in whole, the word it should be.
 */
private val CONTENTS_TITLE = Regex(
    "^(?:(?:(?:Table|List)\\s+of\\s+)?Contents(?:\\s+(?:of|for|in)\\s+(?:the\\s+)?" +
        "(?:Electronic\\s+)?(?:Supporting|Supplementary|Supplemental)\\s+" +
        "(?:Information|Materials?|Data|Text|Files?))?|" +
        "(?:Supporting|Supplementary|Supplemental)\\s+(?:Information|Materials?)" +
        "[\\s:\uFF1A\u2013\u2014-]*(?:Table\\s+of\\s+)?Contents|" +
        "\u76EE[\\s\u3000]*\u6B21|\u76EE[\\s\u3000]*\u5F55|\u76EE[\\s\u3000]*\u9304|" +
        "\u0641\u0647\u0631\u0633 \u0627\u0644\u0645\u062D\u062A\u0648\u064A\u0627\u062A|" +
        "\u0627\u0644\u0645\u062D\u062A\u0648\u064A\u0627\u062A|" +
        "\u05EA\u05D5\u05DB\u05DF \u05D4\u05E2\u05E0\u05D9\u05D9\u05E0\u05D9\u05DD|" +
        "\u05EA\u05D5\u05DB\u05DF \u05E2\u05E0\u05D9\u05D9\u05E0\u05D9\u05DD" +
        ")[\\s\u3000.:\uFF1A]*$",
    RegexOption.IGNORE_CASE
)
/**
 * The roman branch is made only of optional parts, so the lookahead demands at least one numeral
 * letter; without it an empty token would count as a page number. Matches include "12", "S3–S7"
 * and "xiv", case ignored.
 */
private val CONTENTS_PAGE_NUMBER = Regex(
    "^(?:(?:S[\\s-]?)?[0-9\uFF10-\uFF19]{1,4}" +
        "(?:[\\s]*[-\u2013\u2014][\\s]*(?:S[\\s-]?)?[0-9\uFF10-\uFF19]{1,4})?|" +
        "(?=[ivxlcdm])m{0,3}(?:cm|cd|d?c{0,3})(?:xc|xl|l?x{0,3})(?:ix|iv|v?i{0,3}))$",
    RegexOption.IGNORE_CASE
)

private val LEADER_ONLY = Regex("^[.\uFF0E\u2026\u30FB\u00B7\\s\u3000]+$")

/** A back-matter heading: an appendix, acknowledgements, declarations, or a lettered section. */
private val BACK_MATTER_HEADING = Regex(
    "^(?:(?:Appendix|Appendices|APPENDIX|APPENDICES|Annex|Annexes|ANNEX|Supplement|" +
        "Supplementary|Supplemental|Supporting|" +
        "SUPPLEMENT|SUPPLEMENTARY|SUPPLEMENTAL|SUPPORTING)(?![\\p{L}\\p{N}])|" +
        "(?:Acknowledge?ments?|ACKNOWLEDGE?MENTS?)(?![\\p{L}\\p{N}])|" +
        "(?:Authors?['\u2019]? Contributions?|AUTHORS?['\u2019]? CONTRIBUTIONS?|" +
        "Funding|FUNDING|Competing Interests?|COMPETING INTERESTS?|" +
        "Conflicts? of Interest|CONFLICTS? OF INTEREST|" +
        "Data (?:and Code )?Availability|DATA (?:AND CODE )?AVAILABILITY|" +
        "Declarations?|DECLARATIONS?)(?![\\p{L}\\p{N}])|" +
        "(?:[A-Z](?:[.\uFF0E][0-9\uFF10-\uFF19]+)+[.\uFF0E]?|[A-Z])[\\s\u3000]+\\p{Lu}[\\p{L}\\p{N}]|" +
        "\u4ED8\u9332|\u9644\u9332|\u88DC\u907A|\u88DC\u8DB3\u8CC7\u6599|\u8B1D\u8F9E|" +
        "\u9644\u5F55|" +
        "\u8865\u5145\u6750\u6599|\u81F4\u8C22|\u9644\u9304|\u88DC\u5145\u8CC7\u6599|\u8A8C\u8B1D|" +
        "\uBD80\uB85D|\uAC10\uC0AC\uC758 \uAE00|" +
        "Anhang(?![\\p{L}])|Annexe(?![\\p{L}])|Ap\u00E9ndice(?![\\p{L}])|" +
        "Appendice(?![\\p{L}])|Ap\u00EAndice(?![\\p{L}])|" +
        "Bijlage(?![\\p{L}])|\u041F\u0440\u0438\u043B\u043E\u0436\u0435\u043D\u0438\u0435(?![\\p{L}])|" +
        "Lampiran(?![\\p{L}]))"
)

/** A publication year, or a year of a Japanese era. */
internal val ENTRY_YEAR = Regex(
    "(?<![0-9.,/:\\-])(?:19[0-9]{2}|20[0-3][0-9])[a-z]?(?![0-9/])" +
        "|(?:\u660E\u6CBB|\u5927\u6B63|\u662D\u548C|\u5E73\u6210|\u4EE4\u548C)[\\s\u3000]?" +
        "(?:\u5143|[0-9]{1,2})[\\s\u3000]?\u5E74"
)

/** Metadata a reference entry carries: "et al", page, volume and issue numbers, identifiers, links, page ranges. */
internal val ENTRY_MARKER = Regex(
    "(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])et al(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])" +
        "|(?i:(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])pp?\\.\\s*[0-9]" +
        "|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])vol\\.\\s*[0-9]" +
        "|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])no\\.\\s*[0-9])" +
        "|arXiv|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])doi(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])" +
        "|DOI:" +
        "|https?:|www\\.|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])ISBN(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])" +
        "|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])PMID(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])" +
        "|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])" +
        "[0-9]{2,5}\\s?[\u2013-]\\s?[0-9]{2,5}(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])" +
        // CJK volume, issue and page markers: a number followed by its marker, or an ordinal
        // opened with \u7B2C.
        "|[0-9][\\s\u3000]?[\u5DFB\u5377\u53F7\u9801\u9875]|\u7B2C[\\s\u3000]?[0-9]{1,3}[\\s\u3000]?[\u5DFB\u5377\u53F7\u7248\u5237\u96c6\u671f]")

/** Author initials beside a surname, in the orders reference lists write them. */
internal val ENTRY_INITIALS = Regex(
    "(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])[A-Z]\\.\\s?[A-Z]\\." +
        "|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])[A-Z][a-z]+,\\s[A-Z]\\." +
        "|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])[A-Z][a-zA-Z-]+ [A-Z]{1,3}[,.]" +
        // An initial written before the surname.
        "|(?<![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\u200C\u200D])[A-Z]\\.\\s[A-Z][a-z]+"
)

/**
 * An entry-numbering label at the start of a line: `[1]`, `1.`, `(1)` or `1)`. The group that
 * matched tells the style.
 */
private val ENTRY_LABEL =
    Regex("^[\\s\u3000]*(?:\\[([0-9]{1,3})\\]|([0-9]{1,3})\\.(?=\\s|[^\\x00-\\x7F])|" +
        "\\(([0-9]{1,3})\\)(?=\\s|[^\\x00-\\x7F])|([0-9]{1,3})\\)(?![0-9]))")

/** A line whose whole text is a number label. */
private val LONE_ENTRY_LABEL =
    Regex("^[\\s\u3000]*(?:\\[[0-9]{1,3}\\]|\\([0-9]{1,3}\\)|[0-9]{1,3}[.)]?)[\\s\u3000]*$")

/** A line holding only bracketed labels. */
private val BRACKETED_LABELS = Regex("^[\\s\u3000]*(?:\\[[A-Za-z ]+\\][\\s\u3000]*)+$")

/** An appendix or supplementary-material heading. */
private val APPENDIX_HEADING = Regex(
    "^[\\s\u3000]*(?:(?:(?:[0-9]{1,2}|[A-Z])\\.?\\s+)?(?:(?:Online|Technical|Supplementary" +
        "|Supplemental|Artifact)\\s+)?(?:Appendix|Appendices)" +
        "(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])" +
        // "Supplementary Material" and its relatives, which open an appendix without saying the word.
        "|(?:Supplementary|Supplemental|Supporting)\\s+(?:Materials?|Information|Notes?|Methods" +
        "|Text|Data|Figures?|Tables?|Results|Discussion|Details|Documents?|Files?)" +
        "(?![\\p{L}\\p{Nl}\\p{M}\\p{Nd}\\p{Pc}\\p{Cf}])" +
        "|\u4ed8[\\s\u3000]*\u9332|\u9644[\\s\u3000]*\u9332|\u9644[\\s\u3000]*\u5f55|" +
        "\u88dc[\\s\u3000]*\u907a)",
    RegexOption.IGNORE_CASE
)

/** A lettered heading such as "A.1 Proofs". */
internal val LETTERED_HEADING = Regex("^[A-Z](?:\\.[0-9]{1,2}){0,3}\\.?\\s+[A-Z]\\S")

/** The leading section number of a heading. */
private val SECTION_NUMBER = Regex("^[\\s\u3000]*([0-9]{1,2})(?:[.\uFF0E](?![0-9])|(?=[\\s\u3000]))")

/**
 * Whether a line is a contents row: it sits below a contents title on its page, or has a page
 * number to its right that lines up with another page number on the page.
 */
internal fun DocumentStructureEstimator.isContentsRow(
    index: Int,
    lines: List<Line>,
    roles: List<LineRole>
): Boolean {
    val row = lines[index]
    var start = index
    // The page's span comes from walking outward while the page index holds, so this relies on
    // each page's lines sitting together in the list. Every search below stays within [start,
    // end).
    while (start > 0 && lines[start - 1].pageIndex == row.pageIndex) start--
    var end = index + 1
    while (end < lines.size && lines[end].pageIndex == row.pageIndex) end++
    if ((start until index).any {
            // Only a title above the line on the same page counts, and only one already judged a
            // heading.
            roles[it] == LineRole.HEADING && DocumentStructureEstimator.isContentsTitle(lines[it].text)
        }
    ) return true
    val numbers = (start until end).filter {
        // Header and footer lines are left out, so a running page number cannot stand in as the
        // column this number aligns with.
        it != index && roles[it] != LineRole.HEADER_FOOTER &&
            DocumentStructureEstimator.isContentsPageNumber(lines[it].text)
    }
    // The page number is the nearest candidate starting at or right of the row's end on the same
    // row. sharesRow asks that the vertical overlap exceed half the shorter line's height, top
    // lying above bottom. With no such number the line is no contents row.
    val numbered = numbers
        .filter { lines[it].left >= row.right && sharesRow(row, lines[it]) }
        .minByOrNull { lines[it].left }
        ?: return false
    val number = lines[numbered]
    // Any text between the line and its page number, other than a leader, rules the row out.
    for (other in start until end)
        // Neighbours are placed by their center, so text that merely overlaps the edge of the gap
        // is not counted as lying between.
        if (other != index && other != numbered && sharesRow(row, lines[other])
            && lines[other].centerX > row.right && lines[other].centerX < number.left
            && !isLeaderOnly(lines[other].text)
        ) return false
    // Another page number on the page must align with this one at its left or right edge.
    val gap = maxOf(row.fontSize, 4f)
    // The tolerance is the row's font size, never below 4: at size 10, another number whose left
    // or right edge lies within 10 of this one's aligns. Either edge suffices, so left- and
    // right-aligned page columns both pass.
    return numbers.any {
        it != numbered && (abs(lines[it].left - number.left) <= gap
            || abs(lines[it].right - number.right) <= gap)
    }
}

/** Whether two lines lie on the same row. */
private fun sharesRow(a: Line, b: Line): Boolean =
    minOf(a.top, b.top) - maxOf(a.bottom, b.bottom) > minOf(a.top - a.bottom, b.top - b.bottom) * 0.5f

internal fun DocumentStructureEstimator.referenceList(
    lines: List<Line>,
    roles: List<LineRole>,
    bodySize: Float,
): ReferenceList =
    with(ReferenceListReader(lines, roles, bodySize)) { read() }

/**
 * Unlike the other heading tests, the text is not trimmed here. The pattern is anchored at both
 * ends, so the line must be the heading alone, such as "7. References" or "Supplementary
 * Bibliography".
 */
internal fun DocumentStructureEstimator.Companion.isReferencesHeading(text: String) =
    REFERENCES_HEADING.containsMatchIn(CaptionLabel.spaced(text))
/**
 * The pattern is anchored only at the start and matches case as written, in title and capital
 * forms: "Appendix B: Proofs" and "A Proofs" pass, while "appendix" and "Supplements" do not.
 */
internal fun DocumentStructureEstimator.Companion.isBackMatterHeading(text: String) =
    BACK_MATTER_HEADING.containsMatchIn(CaptionLabel.spaced(text).trim())

/**
 * One or two digits, then a period not followed by a digit, or a space: "3. Methods" gives 3 and
 * "12 Results" gives 12, while "3.1 Setup" and "2019 study" give null.
 */
internal fun sectionNumber(text: String): Int? =
    SECTION_NUMBER.find(CaptionLabel.spaced(text))?.groupValues?.get(1)?.toIntOrNull()

/**
 * Folds a line to the narrow form the reference patterns were written for: fullwidth characters
 * become their ASCII shapes, any space separator an ordinary space, and other decimal digits
 * ASCII ones.
 */
internal fun DocumentStructureEstimator.Companion.entryPatternText(text: String): String {
    // Pure-ASCII text has nothing to fold and is returned as given.
    if (text.none { it.code > 0x7F }) return text
    val out = StringBuilder(text.length)
    var i = 0
    while (i < text.length) {
        // Walking by code point keeps a surrogate pair whole, so a character above U+FFFF is
        // tested and copied as one.
        val code = text.codePointAt(i)
        i += Character.charCount(code)
        when {
            // Fullwidth forms sit 0xFEE0 above their ASCII shapes: U+FF11 becomes '1' and U+FF3B
            // becomes '['. The ideographic space U+3000 lies outside this range and falls to the
            // next branch.
            code in 0xFF01..0xFF5E -> out.append((code - 0xFEE0).toChar())
            Character.getType(code) == Character.SPACE_SEPARATOR.toInt() -> out.append(' ')
            // Only non-ASCII decimal digits are folded, so an Arabic-Indic three (U+0663) becomes
            // '3'. A digit above U+FFFF shrinks from two chars to one, so offsets in the folded
            // text need not match the input's.
            code > 0x7F && Character.getType(code) == Character.DECIMAL_DIGIT_NUMBER.toInt()
                && Character.digit(code, 10) in 0..9 -> out.append(('0' + Character.digit(code, 10)))
            else -> out.appendCodePoint(code)
        }
    }
    return out.toString()
}

internal fun DocumentStructureEstimator.Companion.entryLabel(line: String): EntryLabel? {
    // Matching runs on folded text, so "［１］" reads as "[1]". The style is the index of the group
    // that matched: 0 for [n], 1 for n., 2 for (n), 3 for n). "1.5" and "1)2" are not labels,
    // since a period or "(n)" must be followed by a space or a non-ASCII character and "n)" not by
    // a digit.
    val m = ENTRY_LABEL.find(entryPatternText(line)) ?: return null
    (0..3).forEach { style ->
        m.groups[style + 1]?.value?.toIntOrNull()?.let { return EntryLabel(style, it) }
    }
    return null
}

/** Whether a line is a number label on its own. */
internal fun DocumentStructureEstimator.Companion.isLoneEntryLabel(line: String) =
    LONE_ENTRY_LABEL.containsMatchIn(entryPatternText(line))

/** Whether a line opens a reference entry: a label, a leading number, or a label on its own. */
internal fun DocumentStructureEstimator.Companion.opensWithEntryLabel(line: String): Boolean =
    entryLabel(line) != null || ReferenceEntry.leadingNumber(line) != null || isLoneEntryLabel(line)

/**
 * Which reference lines belong to a list that marks its entries: one whose lines include an entry
 * start, or at least three lines opening with an entry label.
 */
internal fun DocumentStructureEstimator.Companion.listsMarkTheirEntries(
    lines: List<Line>,
    references: ReferenceList,
): BooleanArray {
    val vouched = BooleanArray(lines.size)
    val starts = references.boundaryHeadings.sorted()
    // Each boundary heading owns the lines up to the next one, and the last owns them up to the
    // end. Lines before the first heading are never vouched. A repeated heading index gives an
    // empty span, which is skipped.
    starts.indices.forEach { h ->
        val last = if (h + 1 < starts.size) starts[h + 1] else lines.size
        val entries = (starts[h] until last).filter { references.inside[it] }
        if (entries.isEmpty()) return@forEach
        val marked = entries.any { lines[it].startsEntry }
            || entries.asSequence().filter { opensWithEntryLabel(lines[it].text) }.take(3).count() >= 3
        // A span is vouched whole or not at all: one marked line vouches every inside line of it.
        if (marked) entries.forEach { vouched[it] = true }
    }
    return vouched
}

/** Whether a line shows a publication year or reference metadata. */
internal fun DocumentStructureEstimator.Companion.showsEntryMarker(line: String): Boolean {
    val folded = entryPatternText(line)
    // A year runs from 1900 to 2039 with an optional letter, as in "2019a". It must not follow a
    // digit or one of . , / : - so the second year of "1999-2001" is not matched.
    return ENTRY_YEAR.containsMatchIn(folded) || ENTRY_MARKER.containsMatchIn(folded)
}

/** Whether a line shows author initials beside a surname. */
internal fun DocumentStructureEstimator.Companion.showsEntryInitials(line: String) =
    ENTRY_INITIALS.containsMatchIn(entryPatternText(line))
internal fun DocumentStructureEstimator.Companion.opensAppendix(text: String) =
    APPENDIX_HEADING.containsMatchIn(CaptionLabel.spaced(text))

/** Whether a line holds only bracketed labels. */
internal fun DocumentStructureEstimator.Companion.isBracketedLabels(text: String) =
    BRACKETED_LABELS.containsMatchIn(CaptionLabel.spaced(text))

/**
 * Whether a line's last visible character closes an entry: a number, or a closing period,
 * bracket, quotation mark or slash, in ASCII or CJK form.
 */
internal fun DocumentStructureEstimator.Companion.endsAnEntry(text: String): Boolean {
    // A blank or empty line never ends an entry.
    val last = text.findLast { !it.isWhitespace() } ?: return false
    return Character.getType(last).toByte().let {
        // Any Unicode number category counts, so "３", "²" and "Ⅻ" close an entry as "3" does. A
        // final character above U+FFFF is seen as its low surrogate and never counts.
        it == Character.DECIMAL_DIGIT_NUMBER || it == Character.LETTER_NUMBER || it == Character.OTHER_NUMBER
    } || last in ".)]”\"’'/。．」』）"
}

/** Counts words, a word being a maximal run of non-whitespace. */
internal fun wordCount(text: String): Int {
    var count = 0
    var inWord = false
    for (character in text) {
        val space = character.isWhitespace()
        // A word is counted at its first character after whitespace or at the start: " a b  c "
        // gives 3, and a blank line gives 0.
        if (!space && !inWord) count++
        inWord = !space
    }
    return count
}

/**
 * Trimmed, then anchored at both ends, so "Table of Contents:" passes but a row that carries a
 * page number does not.
 */
internal fun DocumentStructureEstimator.Companion.isContentsTitle(text: String) =
    CONTENTS_TITLE.containsMatchIn(CaptionLabel.spaced(text).trim())

/** Whether a token is a page number, a page range, or a roman numeral. */
internal fun DocumentStructureEstimator.Companion.isContentsPageNumber(text: String) =
    CONTENTS_PAGE_NUMBER.containsMatchIn(CaptionLabel.spaced(text).trim())

/** Whether text is nothing but leader dots and spaces. */
private fun isLeaderOnly(text: String) = LEADER_ONLY.containsMatchIn(CaptionLabel.spaced(text))
