package com.bradania.zotero.library

import com.bradania.zotero.rename.TitleSimilarity
import com.bradania.zotero.zotero.ZoteroClient
import java.time.Instant
import java.time.temporal.ChronoUnit
import kotlin.comparisons.compareValues

// Recently added = added in the local library within the last 14 days.
const val RECENTLY_ADDED_DAYS = 14L

/**
 * Returns ISO-8601 UTC text from Instant.toString, exactly 14 × 24 hours before now.
 */
fun recentlyAddedCutoff(): String =
    Instant.now().minus(RECENTLY_ADDED_DAYS, ChronoUnit.DAYS).toString()

// Duplicate-detection key: DOI is the strongest identifier, then arXiv, then the
// normalized title with spaces removed.
fun duplicateKey(doc: ZoteroClient.RemoteDocument): String = when {
    // The prefixes keep DOI, arXiv and title keys apart, so a title can never match a DOI.
    doc.doi != null -> "doi:${doc.doi}"
    doc.arxiv != null -> "arxiv:${doc.arxiv}"
    else -> "title:" + TitleSimilarity.normalize(doc.title).replace(" ", "")
}

// Sort for a library list: most recently opened first for Recent Read and
// In Progress, most recently added first for Recently Added, title then most
// recently modified for Duplicates, otherwise the chosen [sort].
fun libraryComparator(
    view: LibraryView,
    sort: LibrarySort,
): Comparator<ZoteroClient.RemoteDocument> = when {
    // Swapping b and a sorts newest first; never-opened documents count as 0 and so come last.
    view == LibraryView.RECENT_READ || view == LibraryView.IN_PROGRESS ->
        Comparator { a, b ->
            compareValues(
                ReadingStateStore.lastOpenedAt(b.id) ?: 0L,
                ReadingStateStore.lastOpenedAt(a.id) ?: 0L,
            )
        }
    // Timestamps are compared as text, newest first; a missing value becomes "" and sorts last.
    view == LibraryView.RECENT_ADDED ->
        Comparator { a, b -> compareValues(b.created ?: "", a.created ?: "") }
    // Case-insensitive title first, so same-title copies sit together with the newest copy on top.
    view == LibraryView.DUPLICATES ->
        groupedSort(compareBy(String.CASE_INSENSITIVE_ORDER) { it.title })
    sort == LibrarySort.TITLE ->
        Comparator { a, b -> String.CASE_INSENSITIVE_ORDER.compare(a.title, b.title) }
    sort == LibrarySort.ADDED ->
        Comparator { a, b -> compareValues(b.created ?: "", a.created ?: "") }
    // Year: newest first, undated last, then by title.
    sort == LibrarySort.YEAR ->
        compareByDescending<ZoteroClient.RemoteDocument> { it.year ?: Int.MIN_VALUE }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.title }
    // Citations: most-cited first, unknown last, then by title.
    sort == LibrarySort.CITATIONS ->
        compareByDescending<ZoteroClient.RemoteDocument> { it.citationCount ?: Int.MIN_VALUE }
            .thenBy(String.CASE_INSENSITIVE_ORDER) { it.title }
    // Otherwise: most recently modified (or added) first.
    else -> Comparator { a, b -> compareValues(b.lastModified ?: b.created ?: "", a.lastModified ?: a.created ?: "") }
}

// Orders by [duplicateOrder], breaking ties with the most recently modified first.
private fun groupedSort(
    duplicateOrder: Comparator<ZoteroClient.RemoteDocument>,
): Comparator<ZoteroClient.RemoteDocument> =
    Comparator { a, b ->
        val byOrdinaryKey = duplicateOrder.compare(a, b)
        // Ties fall back to lastModified, newest first; a missing value sorts last.
        if (byOrdinaryKey != 0) byOrdinaryKey
        else compareValues(b.lastModified ?: "", a.lastModified ?: "")
    }

// Flattens collections depth-first with their nesting level, so sub-collections
// follow their parent. Folders whose parent is not in the list count as roots.
fun folderTree(folders: List<ZoteroClient.RemoteFolder>): List<Pair<ZoteroClient.RemoteFolder, Int>> {
    val known = folders.map { it.id }.toSet()
    // The null key holds true roots and folders whose parent is absent from the list.
    val childrenOf = folders.groupBy { it.parentId?.takeIf { p -> p in known } }
    val out = mutableListOf<Pair<ZoteroClient.RemoteFolder, Int>>()

    fun walk(parent: String?, depth: Int) {
        childrenOf[parent].orEmpty()
            .sortedBy { it.name.lowercase() }
            .forEach { folder ->
                out += folder to depth
                // Depth grows by one per level. Folders reachable only through a parentId cycle
                // never hang under a root and are left out.
                walk(folder.id, depth + 1)
            }
    }

    walk(null, 0)
    return out
}
