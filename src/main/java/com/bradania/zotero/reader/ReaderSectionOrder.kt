package com.bradania.zotero.reader

/** Ordering rules for the reader's sections, with [ReaderSection.MAIN]
 *  as the main section. */
internal object ReaderSectionOrder :
    SectionOrderRules<ReaderSection>(
        main = ReaderSection.MAIN,
        id = { it.id },
        fromId = ReaderSection::fromId,
    ) {
    /** Default section order in PDF mode. */
    val PDF_DEFAULT: List<ReaderSection> = listOf(
        ReaderSection.MAIN,
        ReaderSection.FIGURE,
        ReaderSection.SIDEBAR,
        ReaderSection.THEME,
        ReaderSection.MANUSCRIPT,
    )

    /** Default section order in reading mode. */
    val READING_DEFAULT: List<ReaderSection> = listOf(
        ReaderSection.MAIN,
        ReaderSection.FIGURE,
        ReaderSection.THEME,
        ReaderSection.MANUSCRIPT,
        ReaderSection.SIDEBAR,
    )

    /** Index a dragged section lands at: the number of other sections'
     *  centres before its leading edge, or before its trailing edge when
     *  moving towards the end. */
    fun landingIndex(
        leadingEdge: Float,
        trailingEdge: Float,
        towardsEnd: Boolean,
        otherCenters: List<Float>,
    ): Int {
        // Moving forward counts against the trailing edge. With centres 50, 150, 250 and edges 120
        // to 200 moving forward, two centres lie before 200, giving index 2. An empty list always
        // gives 0.
        val edge = if (towardsEnd) trailingEdge else leadingEdge
        return otherCenters.count { it < edge }
    }
}
