package com.bradania.zotero.help

/**
 * "What's New" after an update: decides which catalog cards the launch sheet shows.
 *
 * Rules:
 *  - Fresh install (`lastSeen == null`): show nothing, just record the latest version.
 *  - Already seen (`lastSeen >= latest`): show nothing.
 *  - Updated: show the cards of every release with `lastSeen+1 <= r <= latest`, newest first, capped at
 *    [MAX_CARDS]; the capped-off cards are counted in [Launch.more]. If those releases have no cards,
 *    show nothing and just record the latest version.
 */
object WhatsNew {

    /** Cap on the cards the launch sheet renders; the remainder are counted in [Launch.more]. */
    const val MAX_CARDS = 5

    /**
     * The launch decision. [cards] to show; [recordNow] is the latest version when it should be
     * recorded without showing cards (null otherwise); [more] counts the cards beyond [MAX_CARDS]
     * (0 when the launch shows everything).
     */
    data class Launch(
        val cards: List<WhatsNewCard>,
        val recordNow: Int?,
        val more: Int = 0,
    ) {
        val show: Boolean get() = cards.isNotEmpty()
    }

    /** What the launch sheet shows, given the last version seen (null = fresh install). */
    fun atLaunch(lastSeen: Int?, catalog: WhatsNewCatalog): Launch {
        val latest = catalog.latest
        if (lastSeen == null) return Launch(emptyList(), recordNow = latest) // fresh install
        // Also covers a lastSeen above the catalog's latest.
        if (lastSeen >= latest) return Launch(emptyList(), null)              // already seen
        // Only releases after lastSeen count: lastSeen 3 and latest 6 take releases 4, 5 and 6,
        // with 6's cards first.
        val cards = catalog.releases
            .filterKeys { it in (lastSeen + 1)..latest }
            .toSortedMap(compareByDescending { it })                          // newest release first
            .values.flatten()
        // Releases in range may hold only empty lists, e.g. after filterCards; then the latest is
        // recorded and no sheet is shown.
        if (cards.isEmpty()) return Launch(emptyList(), recordNow = latest)
        val shown = cards.take(MAX_CARDS)
        // With 7 cards, 5 are shown and more is 2; with 3 cards, coerceAtLeast keeps more at 0
        // instead of -2.
        return Launch(shown, null, (cards.size - MAX_CARDS).coerceAtLeast(0))
    }

    /** The latest release's cards, or an empty list. */
    fun latest(catalog: WhatsNewCatalog): List<WhatsNewCard> =
        catalog.releases[catalog.latest].orEmpty()
}
