/*
 * Parses free-form date strings into CiteDate values, and formats them back as ISO text or as
 * month names from one of four tables. parse tries a strict numeric year-month-day pattern first,
 * then a pattern with 年, 月 and 日 markers, then a loose scan for a four-digit year with a month
 * word and a day number. The first of these that matches decides the result.
 */
package com.bradania.zotero.cite.styles

import java.util.Locale

internal object CiteDates {
    val monthsLong = listOf(
        "January", "February", "March", "April", "May", "June",
        "July", "August", "September", "October", "November", "December",
    )
    val monthsShort = listOf(
        "Jan.", "Feb.", "Mar.", "Apr.", "May", "June",
        "July", "Aug.", "Sept.", "Oct.", "Nov.", "Dec.",
    )
    val monthsIEEE = listOf(
        "Jan.", "Feb.", "Mar.", "Apr.", "May", "Jun.",
        "Jul.", "Aug.", "Sep.", "Oct.", "Nov.", "Dec.",
    )
    val monthsNLM = listOf(
        "Jan", "Feb", "Mar", "Apr", "May", "Jun",
        "Jul", "Aug", "Sep", "Oct", "Nov", "Dec",
    )

    /**
     * Maps each lowercase full month name and its first three letters to the month number, plus
     * "sept", so "september", "sep" and "sept" all give 9.
     */
    private val monthLookup: Map<String, Int> = buildMap {
        monthsLong.forEachIndexed { index, name ->
            put(name.lowercase(), index + 1)
            put(name.lowercase().take(3), index + 1)
        }
        put("sept", 9)
    }

    /**
     * Returns null outside 1..12 instead of indexing, and the table must hold twelve entries;
     * name(9, monthsIEEE) gives "Sep.".
     */
    fun name(month: Int, table: List<String>): String? =
        if (month in 1..12) table[month - 1] else null

    fun parse(raw: String): CiteDate? {
        val text = CiteText.trim(raw)
        if (text.isEmpty()) return null

        // The whole trimmed text must be the date, so "2021-03-05T10:00" gives 2021, 3, 5 and
        // "2021/3" gives a date with no day; out-of-range parts such as month 13 are dropped by
        // CiteDate.
        Regex("""^([0-9]{4})(?:[-/.]([0-9]{1,2})(?:[-/.]([0-9]{1,2}))?)?(?:[T ][0-9].*)?$""")
            .find(text)?.groupValues?.let { parts ->
                parts[1].toIntOrNull()?.let {
                    return CiteDate(it, parts[2].toIntOrNull(), parts[3].toIntOrNull())
                }
            }

        // Not anchored, so the markers may sit inside other text; "2020年5月" gives year 2020 and
        // month 5.
        Regex("""([0-9]{4})年(?:\s*([0-9]{1,2})月(?:\s*([0-9]{1,2})日)?)?""")
            .find(text)?.groupValues?.let { parts ->
                parts[1].toIntOrNull()?.let {
                    return CiteDate(it, parts[2].toIntOrNull(), parts[3].toIntOrNull())
                }
            }

        // Fallback: a standalone four-digit year, with a month name and a day number taken from the rest of the text.
        val year = Regex("""(?<![0-9])[0-9]{4}(?![0-9])""").find(text)?.value?.toIntOrNull()
            ?: return null
        // Splits on anything that is not a letter or mark, so "5 Sept. 2019" yields the single
        // token "sept".
        val tokens = text.lowercase().split(Regex("[^\\p{L}\\p{M}]+")).filter { it.isNotEmpty() }
        // Tokens shorter than three letters are skipped; longer ones match as a full name or by
        // their first three letters.
        val month = tokens.firstNotNullOfOrNull { token ->
            if (token.length >= 3) monthLookup[token] ?: monthLookup[token.take(3)] else null
        }
        // A day is sought only when a month word was found, and it is the first number in 1..31
        // that is not the year, so "5 Sept. 2019" gives day 5.
        val day = month?.let {
            text.split(Regex("[^0-9]+"))
                .mapNotNull { token -> token.toIntOrNull() }
                .firstOrNull { it in 1..31 && it != year }
        }
        return CiteDate(year, month, day)
    }

    /**
     * Emits only the parts present, so 2019, 9, 5 gives "2019-09-05" and a date without a month
     * gives "2019".
     */
    fun iso(date: CiteDate): String {
        var result = "%04d".format(Locale.ROOT, date.year)
        date.month?.let { month ->
            result += "-%02d".format(Locale.ROOT, month)
            date.day?.let { day -> result += "-%02d".format(Locale.ROOT, day) }
        }
        return result
    }
}
