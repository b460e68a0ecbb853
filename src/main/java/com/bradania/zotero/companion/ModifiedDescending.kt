/*
 * Orders themes by their modified value, swapping the arguments so larger values sort first.
 */
package com.bradania.zotero.companion

/** Newest first. */
internal class ModifiedDescending : Comparator<ResearchThemesStore.Theme> {
    override fun compare(a: ResearchThemesStore.Theme, b: ResearchThemesStore.Theme): Int =
        compareValues(b.modified, a.modified)
}
