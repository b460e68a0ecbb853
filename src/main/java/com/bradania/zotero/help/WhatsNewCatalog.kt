package com.bradania.zotero.help

/**
 * The "What's New" catalog: version blocks of cards keyed by versionCode.
 *
 * A release may appear as MULTIPLE version blocks. Their cards all belong to that one versionCode and
 * are merged under it.
 */
class WhatsNewCatalog(
    // Ordered, repeatable version blocks.
    blocks: List<Pair<Int, List<WhatsNewCard>>>,
) {
    /**
     * Each map entry becomes exactly one block, so [repeatedReleases] is always empty for a
     * catalog built this way.
     */
    constructor(releases: Map<Int, List<WhatsNewCard>>) : this(releases.toList())

    /** The merged cards per release, in insertion order. */
    val releases: Map<Int, List<WhatsNewCard>> =
        blocks.groupBy({ it.first }, { it.second }).mapValues { it.value.flatten() }

    /** Releases that have more than one block, in ascending order. */
    val repeatedReleases: List<Int> =
        blocks.groupingBy { it.first }.eachCount().filter { it.value > 1 }.keys.sorted()

    /** The highest versionCode in [releases], or 0 when there is none. */
    val latest: Int = releases.keys.maxOrNull() ?: 0

    /**
     * A view of this catalog with cards filtered by [keep]; a release left with no cards stays with an
     * empty list. The still-visible cards keep their relative order.
     */
    fun filterCards(keep: (WhatsNewCard) -> Boolean): WhatsNewCatalog =
        WhatsNewCatalog(releases.mapValues { (_, cs) -> cs.filter(keep) })
}
