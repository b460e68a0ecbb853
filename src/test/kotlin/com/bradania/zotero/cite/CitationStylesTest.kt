/*
 * Checks citations and reference entries that are formatted on the device for each CitationStyle.
 * A CiteRecord goes through DeviceCitationSource.format, and CitationQuote.compose joins the
 * result with a quoted passage and a parsed page locator, as copy-with-citation does. Other tests
 * vary a single field of the record to show its effect on the entry: an arXiv id, a DOI given as a
 * link, missing numbers or venue. The last two tests store raw Zotero item JSON in
 * ZoteroCitationCache and format it through ZoteroCitationSource with no remote, so the cached
 * item is formatted without any account call.
 */
package com.bradania.zotero.cite

import com.bradania.zotero.cite.styles.CitationQuote
import com.bradania.zotero.cite.styles.CitationStyle
import com.bradania.zotero.cite.styles.CiteLocator
import com.bradania.zotero.cite.styles.CiteRecord
import com.bradania.zotero.cite.styles.CiteRequest
import com.bradania.zotero.cite.styles.DeviceCitationSource
import com.bradania.zotero.cite.styles.ZoteroCitationCache
import com.bradania.zotero.cite.styles.ZoteroCitationSource
import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder

class CitationStylesTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * A journal article with a volume, issue, page range, month and DOI. The tests derive their
     * variants from it with copy.
     */
    private val article = CiteRecord(
        title = "Attention is all you need",
        authors = listOf(CiteRecord.Author("Vaswani", "Ashish"), CiteRecord.Author("Shazeer", "Noam")),
        year = 2017, month = 6, type = "journal", source = "Neural computation", volume = "30", issue = "4",
        pages = "5998-6008", doi = "10.5555/3295222",
    )

    /** What copy-with-citation puts on the clipboard for a passage, built as the reader builds it. */
    private fun copied(record: CiteRecord, style: CitationStyle, locator: String? = "12-15"): String {
        val request = CiteRequest("ABCD1234", record = record)
        val formatted = DeviceCitationSource.format(listOf(request), style)
        // The formatted reference is looked up by the request's resultKey and passed to compose
        // with the parsed locator. Only the plain text is compared.
        return CitationQuote.compose("Some passage.", CiteLocator.parse(locator), formatted[request.resultKey], style).plain
    }

    private fun entry(record: CiteRecord, style: CitationStyle): String =
        DeviceCitationSource.format(listOf(CiteRequest("ABCD1234", record = record)), style).values.single().entry.plain

    @Test
    fun copiesAPassageWithItsCitationInEachStyle() {
        val quote = "\u201CSome passage.\u201D"
        val ieee = "A. Vaswani and N. Shazeer, \u201CAttention is all you need,\u201D Neural computation, vol. 30, no. 4, " +
            "pp. 5998\u20136008, Jun. 2017, doi: 10.5555/3295222."
        val vancouver = "Vaswani A, Shazeer N. Attention is all you need. Neural computation. 2017 Jun;30(4):5998\u20136008. doi:10.5555/3295222"
        val nature = "Vaswani, A. & Shazeer, N. Attention is all you need. Neural computation 30, 5998\u20136008 (2017)."
        // Author-date styles put the locator inside the in-text citation. IEEE, Vancouver and
        // Nature instead put "(pp. 12–15)" after the quote and then the full entry after a blank
        // line. GBT7714 writes "等" after the first author and adds the page range in superscript.
        // The hyphen in 12-15 becomes an en dash in every style.
        val expected = mapOf(
            CitationStyle.APA to "$quote (Vaswani & Shazeer, 2017, pp. 12\u201315)",
            CitationStyle.CHICAGO_AUTHOR_DATE to "$quote (Vaswani and Shazeer 2017, 12\u201315)",
            CitationStyle.HARVARD to "$quote (Vaswani and Shazeer, 2017, pp. 12\u201315)",
            CitationStyle.MLA to "$quote (Vaswani and Shazeer 12\u201315)",
            CitationStyle.IEEE to "$quote (pp. 12\u201315)\n\n$ieee",
            CitationStyle.VANCOUVER to "$quote (pp. 12\u201315)\n\n$vancouver",
            CitationStyle.NATURE to "$quote (pp. 12\u201315)\n\n$nature",
            CitationStyle.GBT7714 to "$quote (Vaswani\u7B49, 2017)\u00B9\u00B2\u207B\u00B9\u2075",
        )
        // The loop covers every style. A style with no expected text here compares null against
        // its output and fails.
        for (style in CitationStyle.entries) assertEquals(style.name, expected[style], copied(article, style))
        // The entries of the author-date styles, as a theme's reference list shows them.
        assertEquals(
            "Vaswani, A., & Shazeer, N. (2017). Attention is all you need. Neural Computation, 30(4), 5998\u20136008. " +
                "https://doi.org/10.5555/3295222",
            entry(article, CitationStyle.APA),
        )
        // Chicago title-cases both the title and the journal name. MLA, below, also spells out
        // June from month 6.
        assertEquals(
            "Vaswani, Ashish, and Noam Shazeer. 2017. \u201CAttention Is All You Need.\u201D Neural Computation 30 (4): " +
                "5998\u20136008. https://doi.org/10.5555/3295222.",
            entry(article, CitationStyle.CHICAGO_AUTHOR_DATE),
        )
        assertEquals(
            "Vaswani, Ashish, and Noam Shazeer. \u201CAttention Is All You Need.\u201D Neural Computation, vol. 30, no. 4, " +
                "June 2017, pp. 5998\u20136008, https://doi.org/10.5555/3295222.",
            entry(article, CitationStyle.MLA),
        )
        // GBT7714 keeps the plain hyphen in the pages and tags the title [J/OL].
        assertEquals(
            "Vaswani A, Shazeer N, 2017. Attention is all you need[J/OL]. Neural computation, 30(4): 5998-6008. DOI:10.5555/3295222.",
            entry(article, CitationStyle.GBT7714),
        )
    }

    @Test
    fun aRecordWithOnlyAnArxivIdIsAPreprintWithItsNumberAndAbstractPage() {
        // With no source or DOI, APA formats the record as an arXiv preprint, giving the id in
        // brackets and linking the abs page.
        val preprint = CiteRecord(title = "Scaling laws", authors = listOf(CiteRecord.Author("Kaplan", "Jared")), year = 2020, arxiv = "2001.08361")
        assertEquals(
            "Kaplan, J. (2020). Scaling laws (arXiv:2001.08361). arXiv. https://arxiv.org/abs/2001.08361",
            entry(preprint, CitationStyle.APA),
        )
    }

    @Test
    fun aDoiGivenAsALinkIsPrintedOnce() {
        // A DOI given as a full link produces the same entry as the bare DOI, so the prefix is not
        // printed twice.
        val linked = article.copy(doi = "https://doi.org/10.5555/3295222")
        assertEquals(entry(article, CitationStyle.IEEE), entry(linked, CitationStyle.IEEE))
        assertEquals(entry(article, CitationStyle.APA), entry(linked, CitationStyle.APA))
    }

    @Test
    fun aHarvardArticleOrPaperWithoutNumbersOrVenueEndsWithoutAStrayComma() {
        // Without volume, issue or pages, the Harvard article ends at its journal name. A
        // conference paper without a source ends after its title.
        val doi = "Available at: https://doi.org/10.5555/3295222."
        assertEquals(
            "Vaswani, A. and Shazeer, N. (2017) \u201CAttention is all you need,\u201D Neural computation. $doi",
            entry(article.copy(volume = null, issue = null, pages = null), CitationStyle.HARVARD),
        )
        assertEquals(
            "Vaswani, A. and Shazeer, N. (2017) \u201CAttention is all you need.\u201D $doi",
            entry(article.copy(type = "conference_proceedings", source = null, volume = null, issue = null, pages = null), CitationStyle.HARVARD),
        )
    }

    @Test
    fun aCachedZoteroItemIsFormattedFromItsTypeAndCreatorRoles() {
        val root = folder.root
        // A book section with three creators: an author, an editor and a translator who has a
        // single name field.
        val data = JSONObject(
            """{"key":"CH1","itemType":"bookSection","title":"Word vectors","bookTitle":"Handbook of language",
            "publisher":"MIT Press","date":"2019","creators":[{"creatorType":"author","firstName":"Tomas","lastName":"Mikolov"},
            {"creatorType":"editor","firstName":"Ada","lastName":"Lovelace"},{"creatorType":"translator","name":"Somebody"}]}""",
        )
        // Stored under the temporary account root that the source reads from.
        ZoteroCitationCache.store(ZoteroCitationCache.Entry(1, data.toString()), "CH1", null, root)
        // No account to ask: the cached item is formatted on the phone.
        val source = ZoteroCitationSource(remote = null, accountRoot = root)
        // The record's title is "unused" and the entry below shows the cached Zotero item's title
        // instead.
        val request = CiteRequest("CH1", record = CiteRecord(title = "unused"))
        val reference = runBlocking { source.references(listOf(request), CitationStyle.CHICAGO_AUTHOR_DATE) }.getValue("CH1")
        // The editor follows the book title, and the translator appears nowhere in the entry.
        assertEquals(
            "Mikolov, Tomas. 2019. \u201CWord Vectors.\u201D In Handbook of Language, edited by Ada Lovelace. MIT Press.",
            reference.entry.plain,
        )
        assertEquals("(Mikolov 2019)", reference.citation.plain)
    }

    @Test
    fun aCachedZoteroDateWithTheMonthWrittenOutKeepsItsMonth() {
        val root = folder.root
        // The date is written as "2019 March 5", and MLA still prints it as Mar. 2019.
        val data = JSONObject(
            """{"key":"AR1","itemType":"journalArticle","title":"Word vectors","publicationTitle":"Neural computation",
            "date":"2019 March 5","creators":[{"creatorType":"author","firstName":"Tomas","lastName":"Mikolov"}]}""",
        )
        ZoteroCitationCache.store(ZoteroCitationCache.Entry(1, data.toString()), "AR1", null, root)
        val source = ZoteroCitationSource(remote = null, accountRoot = root)
        val request = CiteRequest("AR1", record = CiteRecord(title = "unused"))
        val reference = runBlocking { source.references(listOf(request), CitationStyle.MLA) }.getValue("AR1")
        assertEquals("Mikolov, Tomas. \u201CWord Vectors.\u201D Neural Computation, Mar. 2019.", reference.entry.plain)
    }
}
