@file:JvmName("ReadingHabitKt")

package com.bradania.zotero.reading.habit

import com.bradania.zotero.ai.PaperCardField
import com.bradania.zotero.reading.guide.GuideJson
import com.bradania.zotero.reading.guide.ReadingGuide

import java.time.Instant

// Bridges between a guide snapshot and the reading-habit layer carried inside its JSON.

/** The snapshot's update time in milliseconds; the DISTANT_PAST sentinel maps to 0. */
val ReadingGuide.State.updatedAtMillis: Long
    get() = if (updatedAt == ReadingGuide.DISTANT_PAST) 0L else updatedAt.toEpochMilli()

/** Map a guide snapshot into the scoring inputs (millisecond instants). */
fun ReadingGuide.State.progress(): GuideProgress = GuideProgress(
    step = step,
    completedPasses = completedPasses,
    found = PaperCardField.entries.filter { isFound(it) }.toSet(),
    startedAt = startedAt?.toEpochMilli(),
    closedAt = closedAt?.toEpochMilli(),
    readAt = readAt?.toEpochMilli(),
    updatedAt = updatedAtMillis,
)

/** The habit layer a snapshot carries, stamped with the snapshot's update time. */
fun ReadingGuide.State.habit(): ReadingHabitRecord = ReadingHabitJson.read(toJson()).copy(updatedAt = updatedAtMillis)

/** This snapshot with its habit layer replaced; the snapshot's own updatedAt is kept. */
fun ReadingGuide.State.withHabit(record: ReadingHabitRecord): ReadingGuide.State {
    // Writing into the snapshot's own JSON keeps the guide's keys. The habit "updatedAt" key is
    // the guide's own key, so this write removes it and may replace it with the record's time.
    val json = ReadingHabitJson.write(record, toJson())
    // Put back the snapshot's own update time, which the habit write just removed or overwrote.
    json.put("updatedAt", GuideJson.date(updatedAt))
    return ReadingGuide.State.fromJson(json)
}

/** This snapshot with [day] recorded as an active day; returned as is when the habit layer does not change. */
fun ReadingGuide.State.notingActivity(day: LocalDay): ReadingGuide.State {
    val record = habit()
    val touched = record.notingActivity(day)
    // When the record is unchanged, no JSON round trip happens and the same instance is returned.
    return if (touched == record) this else withHabit(touched)
}

/** A millisecond instant as the guide snapshot speaks it. */
fun Long.toGuideInstant(): Instant = Instant.ofEpochMilli(this)
