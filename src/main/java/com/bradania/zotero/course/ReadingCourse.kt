package com.bradania.zotero.course

import org.json.JSONObject
import java.time.DayOfWeek
import java.time.LocalDate
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.temporal.ChronoUnit
import java.time.temporal.TemporalAdjusters

/**
 * The field-and-week rule and the wire format of ``course.json``.
 * The week is the number of Monday-to-Monday steps since the start,
 * capped at the course's four weeks. Week one is the start week.
 */
data class ReadingCourse(
    val week: Int,
    val startedAtMillis: Long,
    /** The field's wire id, or null before one is chosen. */
    val field: String? = null,
) {
    val courseField: CourseField? get() = CourseField.fromWire(this.field)

    companion object {
        const val SCHEMA = 1
        const val WEEKS = 4

        /** Monday-based week number since the start, capped at [WEEKS],
         *  or null for a date before the start week. */
        fun week(startedAtMillis: Long, today: LocalDate, zone: ZoneId = ZoneId.systemDefault()): Int? {
            val startMonday = java.time.Instant.ofEpochMilli(startedAtMillis)
                .atZone(zone).toLocalDate()
                .with(TemporalAdjusters.previousOrSame(DayOfWeek.MONDAY))
            val weeks = ChronoUnit.DAYS.between(startMonday, today)
            if (weeks < 0) return null
            // Despite its name, weeks holds days since the start Monday. Example: 10 days gives
            // 10/7 = 1, so week 2. 30 days gives 4, capped at 3, so week 4.
            return minOf((weeks / 7).toInt(), WEEKS - 1) + 1
        }

        private val ISO = DateTimeFormatter.ISO_INSTANT

        /** Render course.json with sorted keys; `field` only when set. */
        fun encodeFile(course: ReadingCourse?): String {
            // decodeFile reads this course-less file back as null.
            if (course == null) return """{"schema":$SCHEMA}"""
            val body = buildString {
                append("{")
                // Keys go out in sorted order: field, startedAt, week.
                course.field?.let { append("\"field\":").append(JSONObject.quote(it)).append(",") }
                // Stored to whole seconds, so 1500 ms reads back as 1000 ms.
                val iso = ISO.format(java.time.Instant.ofEpochSecond(course.startedAtMillis / 1000))
                append("\"startedAt\":").append(JSONObject.quote(iso)).append(",")
                append("\"week\":").append(course.week)
                append("}")
            }
            return """{"course":$body,"schema":$SCHEMA}"""
        }

        /** Parse course.json, or null for a corrupt file or one missing
         *  the course, a valid start date or the week. */
        fun decodeFile(text: String): ReadingCourse? {
            val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
            val c = root.optJSONObject("course") ?: return null
            val iso = c.optString("startedAt").ifEmpty { return null }
            val startedAtMillis = runCatching { java.time.Instant.parse(iso).toEpochMilli() }.getOrNull() ?: return null
            // A present but non-numeric week reads as 0 through optInt.
            if (!c.has("week")) return null
            return ReadingCourse(
                week = c.optInt("week"),
                startedAtMillis = startedAtMillis,
                field = c.optString("field").takeIf { it.isNotEmpty() },
            )
        }
    }
}
