/*
 * Measures a whole document once from its per-page lines. make learns the margin bands, builds a
 * style table that skips margin-band lines, profiles each page against it, and groups those
 * profiles into page templates. The sorted font families, marker lines and stamp lines then pick a
 * publisher template.
 */
package com.bradania.zotero.reading

/** One measurement of the whole document. */
public data class DocumentProfile(
    val styles: StyleTable,
    val bands: MarginBands,
    val pages: List<PageProfile>,
    val templates: Map<PageKind, PageTemplate>,
    val publisher: PublisherTemplate,
    /** The font families of the document's lines, sorted. */
    val families: List<String>,
    val rules: TemplateRules,
) {
    public companion object {
        public fun make(
            pages: List<List<DocumentStructureEstimator.Line>>,
            bodySize: Float,
            facts: ProfileFacts,
            columns: List<ColumnReading>,
            rules: LineRules,
        ): DocumentProfile {
            val bands = rules.learnBands(pages)
            val styles = StyleTable.make(pages, bodySize) { line -> rules.isInMarginBand(line) }
            val profiles = com.bradania.zotero.reading.pageProfiles(pages, styles, bodySize, columns)
            val families = pages.asSequence()
                .flatten()
                .mapNotNull { LayoutFingerprint.family(it.fontName) }
                .toSortedSet()
                .toList()
            val stamps = stampLines(pages, facts)
            val template = PublisherTemplate.identify(
                facts,
                families,
                markerLines(pages),
                stamps,
            )
            // This shadows the LineRules parameter: from here on, `rules` is the publisher
            // template's TemplateRules.
            val rules = template.rules
            // When the stamp lines show a download stamp, foldsStampedRunsIntoTrim is turned on in
            // a copy of the template rules. Otherwise the rules pass through unchanged.
            return DocumentProfile(
                styles,
                bands,
                profiles,
                pageTemplates(profiles),
                template,
                families,
                if (showsADownloadStamp(stamps)) rules.copy(foldsStampedRunsIntoTrim = true) else rules,
            )
        }
    }
}
