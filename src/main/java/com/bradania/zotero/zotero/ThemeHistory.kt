/*
 * Keeps timestamped Markdown copies of a text in a Folder: save names a new copy from the stem and
 * local time, then deletes all but the newest keep copies of that stem, as ranked by copies.
 */
package com.bradania.zotero.zotero

import java.util.Calendar
import java.util.GregorianCalendar
import java.util.TimeZone

object ThemeHistory {
    const val FOLDER_NAME = ".history"

    /** 保留最近几版；默认 5。 */
    const val KEPT = 5

    interface Folder {
        fun names(): List<String>?
        fun create(name: String, bytes: ByteArray): Boolean
        fun delete(name: String): Boolean
    }

    fun save(text: String, stem: String, folder: Folder, nowMillis: Long, keep: Int = KEPT, timeZone: TimeZone = TimeZone.getDefault()): String? {
        val taken = folder.names()?.toHashSet() ?: return null
        val base = stem + "-" + stamp(nowMillis, timeZone)
        var name = "$base.md"
        var collision = 2
        // A second save in the same second gets base-2.md, then base-3.md, and so on.
        while (name in taken) { name = "$base-$collision.md"; collision++ }
        if (!folder.create(name, text.toByteArray(Charsets.UTF_8))) return null
        // Ranking uses the names read before create plus the new one; a keep below 1 still retains
        // the newest.
        val allForStem = copies(stem, (taken + name).toList())
        for (old in allForStem.drop(keep.coerceAtLeast(1))) folder.delete(old)
        return name
    }

    /**
     * Sorts by stamp, then suffix, both descending; a name without a suffix counts as 1, so
     * base.md ranks below base-2.md.
     */
    fun copies(stem: String, names: List<String>): List<String> =
        names.mapNotNull { name ->
            Regex("""^${Regex.escape(stem)}-([0-9]{8}-[0-9]{6})(?:-([0-9]+))?\.md$""")
                .matchEntire(name)
                ?.let { Triple(name, it.groupValues[1], it.groups[2]?.value?.toIntOrNull() ?: 1) }
        }.sortedWith(compareByDescending<Triple<String, String, Int>> { it.second }.thenByDescending { it.third })
            .map { it.first }

    fun stamp(millis: Long, timeZone: TimeZone = TimeZone.getDefault()): String {
        val c = GregorianCalendar(timeZone)
        c.timeInMillis = millis
        fun two(n: Int) = n.toString().padStart(2, '0')
        return c.get(Calendar.YEAR).toString().padStart(4, '0') +
            two(c.get(Calendar.MONTH) + 1) + two(c.get(Calendar.DAY_OF_MONTH)) + "-" +
            two(c.get(Calendar.HOUR_OF_DAY)) + two(c.get(Calendar.MINUTE)) + two(c.get(Calendar.SECOND))
    }
}
