package com.bradania.zotero.reading.habit

import java.time.ZoneId
import java.time.chrono.IsoChronology
import java.time.format.DateTimeFormatter
import java.time.format.DateTimeFormatterBuilder
import java.time.format.FormatStyle
import java.util.Locale

/**
 * A short weekday and a numeric day and month, e.g. "Mon 9/14" or "Mon 14/9". The order of day
 * and month follows the locale's short date pattern as the OS reports it, falling back to
 * month first.
 */
object ReadingHabitDates {
    fun shortDate(
        day: LocalDay,
        locale: Locale,
        zone: ZoneId = ZoneId.systemDefault(),
    ): String {
        val date = day.toLocalDate()
        val weekday = DateTimeFormatter.ofPattern("EEE", locale).format(date)
        val monthFirst = "${date.monthValue}/${date.dayOfMonth}"
        val dayFirst = "${date.dayOfMonth}/${date.monthValue}"

        // ja/ko/zh always put the month first, with the weekday after it in parentheses.
        return when (locale.language) {
            "ja", "ko", "zh" -> "$monthFirst($weekday)"
            else -> {
                // When the OS gives no pattern for the locale, the fallback puts the month first.
                val pattern = runCatching {
                    DateTimeFormatterBuilder.getLocalizedDateTimePattern(
                        FormatStyle.SHORT,
                        null,
                        IsoChronology.INSTANCE,
                        locale,
                    )
                }.getOrDefault("M/d/y")
                // Day first unless 'M' occurs before 'd'. "M/d/yy" gives 9/14 and "dd/MM/y" gives
                // 14/9. A pattern with no 'M' or no 'd' also gives day first.
                val month = pattern.indexOf('M')
                "$weekday " + if (month < 0 || month >= pattern.indexOf('d')) dayFirst else monthFirst
            }
        }
    }
}
