package com.bradania.zotero.reader

import com.bradania.zotero.annotations.AnnotationFilter
import com.bradania.zotero.annotations.StoredHighlight
import com.bradania.zotero.text.CjkText
import java.time.Instant
import java.time.ZoneId
import java.time.format.DateTimeFormatter
import java.time.format.FormatStyle
import java.util.Locale

/**
 * Filtering and formatting for the annotation list, as pure functions.
 */
object AnnotationListFilter {

    /**
     * The rows matching [filter], [query] and [stickyOnly].
     *
     * - Search matches annotation text + comment, kind label, author, page number.
     * - Each annotation is counted once: rows sharing an id collapse to the one on the lowest
     *   page.
     * - Sorted by page, tie-broken on `last_modified`.
     */
    fun matching(
        rows: List<StoredHighlight>,
        query: String,
        stickyOnly: Boolean,
        kindLabel: (String) -> String,
        authorLabel: (StoredHighlight) -> String,
        filter: AnnotationFilter = AnnotationFilter(),
    ): List<StoredHighlight> {
        // The query and every searched field go through the same collapseSpaces, so both sides are
        // compared in one form.
        val needle = CjkText.collapseSpaces(query.trim())
        // Rows collapse by id before any filter runs, so a search for "p.N" only finds an
        // annotation by its lowest page. Rows with a null lastModified sort first among same-page
        // ties.
        return rows
            .groupBy { it.id }
            .map { (_, group) -> group.minBy { it.pageIndex } }
            .filter { row -> !stickyOnly || row.kind == "sticky_note" }
            .filter { row -> filter.matches(row.kind, row.colorArgb) }
            .filter { row ->
                needle.isEmpty() ||
                    listOfNotNull(
                        row.text,
                        row.comment,
                        kindLabel(row.kind),
                        authorLabel(row),
                        "p.${row.pageIndex + 1}",
                    ).any { CjkText.collapseSpaces(it).contains(needle, ignoreCase = true) }
            }
            .sortedWith(compareBy({ it.pageIndex }, { it.lastModified ?: "" }))
    }

    /** The author name, else a shortened profile id, else [localActor]. */
    fun authorLabel(row: StoredHighlight, localActor: String): String =
        when {
            !row.authorName.isNullOrBlank() -> row.authorName
            // An id of eight characters or fewer is shown whole, still followed by the ellipsis.
            !row.authorProfileId.isNullOrBlank() -> "profile ${row.authorProfileId.take(8)}…"
            else -> localActor
        }

    /**
     * An ISO instant → a medium date with a short time. Returns null for anything that does
     * not parse.
     */
    fun formatWireDate(
        iso: String?,
        zone: ZoneId = ZoneId.systemDefault(),
        locale: Locale = Locale.getDefault(),
    ): String? {
        if (iso == null) return null
        // Instant.parse needs a full instant with a zone offset or Z; a date alone throws, and any
        // throw becomes null here.
        val instant = runCatching { Instant.parse(iso) }.getOrNull() ?: return null
        return DateTimeFormatter.ofLocalizedDateTime(FormatStyle.MEDIUM, FormatStyle.SHORT)
            .withLocale(locale)
            .withZone(zone)
            .format(instant)
    }
}
