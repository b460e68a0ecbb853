package com.bradania.zotero.reading.habit

import com.bradania.zotero.util.AtomicFiles
import com.bradania.zotero.util.isoFromMillis
import com.bradania.zotero.util.millisFromIso
import java.io.File
import java.time.ZoneId
import org.json.JSONObject

/**
 * The file the widget reads its next step from.
 *
 * It is written only when its content would change.
 */
object NextStepFeed {
    const val SCHEMA = 1

    fun file(filesDir: File): File = File(File(filesDir, "widget"), "next-step.json")

    /**
     * The sorted JSON written for [entry]; without a `next` object when [entry] is null.
     */
    fun encode(entry: NextStepEntry?): String {
        // schema is written even with no entry, so the file is never empty. decode does not read
        // it.
        val root = JSONObject().put("schema", SCHEMA)
        if (entry != null) {
            root.put(
                "next",
                JSONObject()
                    .put("paperKey", entry.paperKey)
                    .put("title", entry.title)
                    .put("pass", entry.pass)
                    .put("step", entry.step)
                    .put("link", entry.link)
                    .put("updatedAt", isoFromMillis(entry.updatedAt)),
            )
            // A missing deadline is left out rather than written as JSON null. decode treats
            // absent, null and empty the same.
            entry.deadline?.let { root.getJSONObject("next").put("deadline", it) }
        }
        // Keys are sorted so equal entries always give identical text. write relies on that for
        // its unchanged-content check.
        return ReadingHabitJson.sorted(root)
    }

    /** Inverse of [encode]. Null when there is nothing, or what was there is unreadable. */
    fun decode(text: String?): NextStepEntry? {
        if (text.isNullOrBlank()) return null
        val root = runCatching { JSONObject(text) }.getOrNull() ?: return null
        val next = root.optJSONObject("next") ?: return null
        val paperKey = next.optString("paperKey").ifEmpty { return null }
        val step = next.optString("step").ifEmpty { return null }
        val link = next.optString("link").ifEmpty { return null }
        // An updatedAt that is missing or does not parse discards the whole entry, as a missing
        // paperKey, step or link does.
        val updatedAt = millisFromIso(next.optString("updatedAt").ifEmpty { null }) ?: return null
        // title falls back to an empty string and pass to 1 when absent.
        return NextStepEntry(
            paperKey = paperKey,
            title = next.optString("title"),
            pass = next.optInt("pass", 1),
            step = step,
            deadline = if (next.has("deadline") && !next.isNull("deadline")) {
                next.optString("deadline").ifEmpty { null }
            } else {
                null
            },
            link = link,
            updatedAt = updatedAt,
        )
    }

    fun read(file: File): NextStepEntry? = decode(runCatching { file.takeIf { it.isFile }?.readText() }.getOrNull())

    /** Writes only when [entry] differs; returns whether the write happened and succeeded. */
    fun write(entry: NextStepEntry?, file: File): Boolean {
        val encoded = encode(entry)
        val current = runCatching { file.takeIf { it.isFile }?.readText() }.getOrNull()
        // False means either unchanged or a failed write, and the caller cannot tell which. An
        // unreadable current file counts as different.
        if (current == encoded) return false
        file.parentFile?.mkdirs()
        return AtomicFiles.writeText(file, encoded)
    }

    /**
     * Days from [today] to [deadline], or null when there is none or it is unreadable.
     * Negative is overdue; zero is today.
     */
    fun daysLeft(deadline: String?, today: Long, zone: ZoneId): Int? {
        // today is epoch millis, turned into a day in zone first. With today the 10th, a deadline
        // on the 12th gives 2 and one on the 9th gives -1.
        return LocalDay.of(today, zone).daysUntil(LocalDay.parse(deadline) ?: return null)
    }
}
