package com.bradania.zotero.reading.habit

import java.time.DayOfWeek
import java.time.Instant
import java.time.LocalDate
import java.time.LocalDateTime
import java.time.LocalTime
import java.time.ZoneId
import java.time.temporal.ChronoUnit
import java.util.Locale

/**
 * A calendar day, independent of any time zone until converted to an instant.
 */
data class LocalDay(val year: Int, val month: Int, val day: Int) : Comparable<LocalDay> {

    /** `YYYY-MM-DD`. */
    override fun toString(): String =
        String.format(Locale.ROOT, "%04d-%02d-%02d", year, month, day)

    /**
     * The constructor checks nothing. An impossible day such as month 13 or 30 February throws
     * DateTimeException here, and so from every method that converts.
     */
    fun toLocalDate(): LocalDate = LocalDate.of(year, month, day)

    /** Start of this day in [zone], as epoch millis. */
    fun start(zone: ZoneId): Long =
        toLocalDate().atStartOfDay(zone).toInstant().toEpochMilli()

    /** This day at [minutes] past midnight (clamped to the day) in [zone], as epoch millis. */
    fun at(minutes: Int, zone: ZoneId): Long =
        LocalDateTime.of(toLocalDate(), LocalTime.of(minutes.coerceIn(0, 23 * 60 + 59) / 60, minutes.coerceIn(0, 23 * 60 + 59) % 60))
            .atZone(zone).toInstant().toEpochMilli()

    fun plusDays(days: Int): LocalDay = of(toLocalDate().plusDays(days.toLong()))

    /** [other] minus `this`, in days. Positive when [other] is later. */
    fun daysUntil(other: LocalDay): Int =
        ChronoUnit.DAYS.between(toLocalDate(), other.toLocalDate()).toInt()

    /** Monday of the week this day is in. */
    fun weekStart(): LocalDay {
        val date = toLocalDate()
        // dayOfWeek.value runs from Monday 1 to Sunday 7, so this always steps back. A Sunday
        // moves 6 days earlier, never forward to the next Monday.
        val monday = date.minusDays((date.dayOfWeek.value - DayOfWeek.MONDAY.value).toLong())
        return of(monday)
    }

    override fun compareTo(other: LocalDay): Int = toLocalDate().compareTo(other.toLocalDate())

    companion object {
        fun of(date: LocalDate): LocalDay = LocalDay(date.year, date.monthValue, date.dayOfMonth)

        /** The calendar day [epochMillis] falls on, seen from [zone]. */
        fun of(epochMillis: Long, zone: ZoneId): LocalDay =
            of(Instant.ofEpochMilli(epochMillis).atZone(zone).toLocalDate())

        /** Parses `YYYY-MM-DD`; null for anything that is not a valid date in that form. */
        fun parse(text: String?): LocalDay? {
            if (text == null) return null
            val parts = text.split("-")
            if (parts.size != 3) return null
            // The return inside map leaves parse itself, so one non-numeric part rejects the whole
            // text. A leading minus adds an extra part, so negative years never parse.
            val numbers = parts.map { it.toIntOrNull() ?: return null }
            if (numbers[1] !in 1..12 || numbers[2] !in 1..31) return null
            // Day 31 passes the range check above but still fails for shorter months; runCatching
            // turns that into null. Padding is not checked, so 7-1-5 also parses.
            return runCatching { of(LocalDate.of(numbers[0], numbers[1], numbers[2])) }.getOrNull()
        }
    }
}
