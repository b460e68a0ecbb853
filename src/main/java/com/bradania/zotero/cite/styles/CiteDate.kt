/*
 * Holds a citation date whose month is kept only within 1..12 and whose day only within 1..31, and
 * only when a month survived; equality and hashing compare all three fields.
 */
package com.bradania.zotero.cite.styles

internal class CiteDate(val year: Int, month: Int? = null, day: Int? = null) {
    val month: Int? = month?.takeIf { it in 1..12 }
    val day: Int? = day?.takeIf { this.month != null && it in 1..31 }
    override fun equals(other: Any?): Boolean = other is CiteDate &&
        year == other.year && month == other.month && day == other.day
    override fun hashCode(): Int = 31 * (31 * year + (month ?: 0)) + (day ?: 0)
    override fun toString(): String = "CiteDate($year, $month, $day)"
}
