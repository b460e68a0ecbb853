package com.bradania.zotero.course

import com.bradania.zotero.observability.Analytics

/**
 * The course signals: counts are bucketed to "10+" above nine so no count identifies a heavy reader.
 */
open class CourseSignals {

    /** Signals that a field was chosen, and where. */
    open fun fieldChosen(field: CourseField, via: Via) {
        Analytics.signal("Course.fieldChosen", mapOf(
            "field" to field.wire,
            "via" to via.wire,
        ))
    }

    /** Signals a finished review with the bucketed [matched] and [total] counts. */
    open fun reviewDone(field: CourseField?, matched: Int, total: Int) {
        Analytics.signal("Guide.reviewDone", mapOf(
            "field" to (field?.wire ?: "none"),
            "matched" to count(matched),
            "total" to count(total),
        ))
    }

    /**
     * The companion is itself an instance, so callers can write CourseSignals.fieldChosen(...)
     * without creating one.
     */
    companion object : CourseSignals() {

        /** Counts collapse to "0"…"9" and "10+" — coarse enough that no count identifies a heavy reader. */
        fun count(n: Int): String = if (n >= 10) "10+" else maxOf(0, n).toString()
    }

    /** Where the field became chosen — in the library or in Settings. */
    enum class Via(val wire: String) {
        LIBRARY("library"),
        SETTINGS("settings"),
    }
}
