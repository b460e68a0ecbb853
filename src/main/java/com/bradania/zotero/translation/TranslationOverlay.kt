package com.bradania.zotero.translation

/**
 * Painted page overlays, identified by the generation that made them.
 */
class TranslationOverlay(
    items: List<TranslationPageOverlayLayout.Item>,
    val generation: Int,
    /**
     * Paragraphs the plan held back from being painted in place.
     */
    val placeWithheld: Set<String> = emptySet(),
) {
    /**
     * groupBy keeps item order within each page, so shows compares each page's items in order, not
     * just as sets.
     */
    val itemsByPage = items.groupBy { it.pageIndex }

    /** Whether these overlays are what [plan] would paint now ([equals] compares generations only). */
    fun shows(plan: TranslationPageOverlayLayout.Plan): Boolean =
        itemsByPage == plan.items.groupBy { it.pageIndex }
            && placeWithheld == plan.keptForPlace

    // Equality by generation alone.
    override fun equals(other: Any?) = other is TranslationOverlay && other.generation == generation
    /**
     * Matches equals: overlays with different items but the same generation are equal and hash
     * alike.
     */
    override fun hashCode() = generation
}
