package com.bradania.zotero.course

import android.content.SharedPreferences
import androidx.compose.runtime.getValue
import androidx.compose.runtime.mutableStateOf
import androidx.compose.runtime.setValue
import androidx.core.content.edit
import com.bradania.zotero.util.AtomicFiles
import java.io.File
import java.time.LocalDate
import java.time.ZoneId

/**
 * The reading course: the field choice (kept in ``course.json``),
 * the Monday-based week, and the one-time field prompt's dismissal
 * flag (kept in preferences).
 */
class CourseStore(
    private val directory: File,
    private val prefs: SharedPreferences,
    private val now: () -> Long = { System.currentTimeMillis() },
    private val zone: () -> ZoneId = { ZoneId.systemDefault() },
) {
    // Read once at construction. A missing, unreadable or corrupt file leaves this null.
    var course: ReadingCourse? by mutableStateOf(readCourse())
        private set

    /** Bumped on every save and on closing the prompt. */
    var changes: Int by mutableStateOf(0)
        private set

    val fileURL: File get() = File(directory, FILE_NAME)

    /** The chosen field, or null before the one-time prompt is answered. */
    val field: CourseField? get() = course?.courseField

    /** Whether the one-time field prompt was dismissed unanswered. */
    val promptClosed: Boolean get() = prefs.getBoolean(PROMPT_CLOSED_KEY, false)

    /** Whether to ask for a field: no choice made and not dismissed. */
    val asksForField: Boolean get() = this.field == null && !promptClosed

    fun currentWeek(today: LocalDate = LocalDate.now(zone())): Int? =
        course?.let { ReadingCourse.week(it.startedAtMillis, today, zone()) }

    fun choose(field: CourseField) {
        // Choosing the current field again writes nothing and leaves changes as it is. A first
        // choice starts the course at week 1, now.
        if (course?.field == field.wire) return
        val base = course ?: ReadingCourse(week = 1, startedAtMillis = now())
        save(base.copy(field = field.wire))
    }

    /** Bring a stored week up to today's date after time has passed. */
    fun refreshWeek(today: LocalDate = LocalDate.now(zone())) {
        val c = course ?: return
        val due = ReadingCourse.week(c.startedAtMillis, today, zone()) ?: return
        // Saves only when the week moved, so an unchanged week causes no write and no changes
        // bump.
        if (due != c.week) save(c.copy(week = due))
    }

    fun closePrompt() {
        prefs.edit { putBoolean(PROMPT_CLOSED_KEY, true) }
        changes++
    }

    /** The field + week rule over the given papers (see [CourseWeek]). */
    fun weekPaperId(papers: List<CoursePaperMeta>): String? {
        val f = field ?: return null
        // A set field implies a course, so a null week here means today is before the start week;
        // week 1 is used then.
        return CourseWeek.paperId(f, currentWeek() ?: 1, papers)
    }

    private fun readCourse(): ReadingCourse? = runCatching {
        fileURL.takeIf { it.isFile }?.readText()?.let { ReadingCourse.decodeFile(it) }
    }.getOrNull()

    private fun save(course: ReadingCourse) {
        // The in-memory course and changes update even if the write below fails, since the failure
        // is swallowed.
        this.course = course
        runCatching {
            directory.mkdirs()
            AtomicFiles.writeText(fileURL, ReadingCourse.encodeFile(course))
        }
        changes++
    }

    companion object {
        const val FILE_NAME = "course.json"
        const val PREFS_NAME = "bradania.course"
        const val PROMPT_CLOSED_KEY = "bradania.course.fieldPromptClosed"
    }
}
