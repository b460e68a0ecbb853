package com.bradania.zotero.export

import java.time.ZoneOffset
import java.time.format.DateTimeFormatter

/**
 * Shared helpers the note composers reuse.
 */
object NotesRendering {
    /** A date rendered as UTC ISO date. */
    val dateFormatter: DateTimeFormatter = DateTimeFormatter.ISO_LOCAL_DATE.withZone(ZoneOffset.UTC)

    /** First author family and year in parentheses, or null when neither is known. */
    fun shortReference(item: CslItem): String? {
        val parts = buildList {
            item.firstAuthorFamily?.let { add(if (item.author.size > 1) "$it" else it) }
            item.year?.let { add("($it)") }
        }
        return parts.takeIf(List<String>::isNotEmpty)?.joinToString(" ")
    }

    /** Display form of a collection path — last segment with the first letter
     *  capitalized (code points, not UTF-16 units). */
    fun sectionTitle(path: List<String>): String? =
        path.lastOrNull()
            ?.takeIf { it.isNotEmpty() }
            ?.let {
                it.substring(0, it.offsetByCodePoints(0, 1)).uppercase() +
                    it.substring(it.offsetByCodePoints(0, 1))
            }

    /**
     * A filename-safe form of [raw], at most [maxLength] characters, or "notes" when
     * nothing is left.
     */
    fun safeFilename(
        raw: String,
        maxLength: Int = 80,
    ): String =
        Regex("")
            .split(raw, 0)
            .joinToString("-")
            .trim()
            .take(maxLength)
            .ifEmpty { "notes" }

    /** The notes of an item in groups: by collection section when any section has a
     *  path, otherwise by page. */
    fun groups(
        bundle: NotesBundle,
        itemId: String,
    ): List<Group> {
        val sections = bundle.sections(itemId)
        return if (sections.any { it.path.isNotEmpty() }) {
            sections.map { Group(sectionTitle(it.path), it.notes) }
        } else {
            sections.flatMap { it.notes }.groupBy { it.page }
                .map { (page, notes) -> Group("$page", notes) }
        }
    }

    data class Group(val title: String?, val notes: List<BundleNote>)
}
