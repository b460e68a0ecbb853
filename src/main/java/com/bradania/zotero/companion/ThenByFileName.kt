/*
 * Wraps another theme comparator and falls back to comparing lowercased file names only when it
 * calls two themes equal.
 */
package com.bradania.zotero.companion

import java.util.Locale

/** Ties are broken by file name, case-insensitively. */
internal class ThenByFileName(
    private val thenBy: Comparator<ResearchThemesStore.Theme>
) : Comparator<ResearchThemesStore.Theme> {
    override fun compare(a: ResearchThemesStore.Theme, b: ResearchThemesStore.Theme): Int {
        val diff = thenBy.compare(a, b)
        if (diff != 0) return diff
        // Locale.ROOT keeps lowercasing independent of the device language.
        return a.fileName.lowercase(Locale.ROOT)
            .compareTo(b.fileName.lowercase(Locale.ROOT))
    }
}
