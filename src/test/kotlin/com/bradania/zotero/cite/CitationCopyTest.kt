/*
 * Checks what CitationCopy puts on the clipboard for a library paper, both as a BibTeX entry and
 * as a citation key in several key forms. The first test works from the catalog facts alone. The
 * other tests first feed a fetched record to PaperBibliography.adopt, which changes the output for
 * that paper. PaperBibliography keeps adopted records in memory, so each test clears it
 * afterwards.
 */
package com.bradania.zotero.cite

import kotlinx.coroutines.runBlocking
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Test

class CitationCopyTest {
    /**
     * A catalog-only fixture with two authors, a DOI and no arXiv id.
     */
    private val paper = CitedPaper(
        documentId = "ABCD1234",
        title = "Attention is all you need",
        fileId = "F1",
        metadata = CatalogBibFacts(
            authors = listOf("Ashish Vaswani", "Noam Shazeer"), year = 2017, source = "Neural Computation",
            doi = "10.5555/3295222", arxiv = null, families = listOf("Vaswani", "Shazeer"),
        ),
    )

    /** The paper's BibTeX from its catalog record alone. */
    private val catalogBibTeX = """
        @article{vaswani2017attention,
          title   = {Attention is all you need},
          author  = {Vaswani, Ashish and Shazeer, Noam},
          year    = {2017},
          journal = {Neural Computation},
          doi     = {10.5555/3295222}
        }
        """.trimIndent() + "\n"

    /**
     * Drops the records adopted by a test, so the next test sees catalog facts only.
     */
    @After
    fun forget() = PaperBibliography.forgetMemory()

    @Test
    fun copiesBibTeXAndTheCitationKeyOfALibraryPaper() {
        // With no fetched record, the key is built from the first family name, the year and the
        // title's first word, which gives vaswani2017attention here. The type is @article with the
        // source as the journal.
        assertEquals(catalogBibTeX, CitationCopy.copiedText(CitationCopy.Kind.BIBTEX, paper, CitationKeyForm.PANDOC))
        assertEquals("[@vaswani2017attention]", CitationCopy.copiedText(CitationCopy.Kind.KEY, paper, CitationKeyForm.PANDOC))
        // The same key in other forms: PANDOC wraps it as [@key] and LATEX as \cite{key}.
        assertEquals("\\cite{vaswani2017attention}", CitationCopy.copiedText(CitationCopy.Kind.KEY, paper, CitationKeyForm.LATEX))
    }

    @Test
    fun aFetchedRecordGivesTheTypeAndTheLibrarysOwnKey() {
        // A fetched citation_key replaces the built key, and conference_proceedings becomes
        // @inproceedings with the fetched source as booktitle. The hyphen in the page range is
        // written as -- in the output.
        val detail = JSONObject("""{"citation_key":"Vas17","type":"conference_proceedings","source":"NeurIPS","pages":"5998-6008"}""")
        runBlocking { PaperBibliography.adopt(paper, detail) }
        assertEquals(
            """
            @inproceedings{Vas17,
              title     = {Attention is all you need},
              author    = {Vaswani, Ashish and Shazeer, Noam},
              year      = {2017},
              booktitle = {NeurIPS},
              pages     = {5998--6008},
              doi       = {10.5555/3295222}
            }
            """.trimIndent() + "\n",
            CitationCopy.copiedText(CitationCopy.Kind.BIBTEX, paper, CitationKeyForm.PANDOC),
        )
        // The AT form writes the key with a leading @ and no brackets.
        assertEquals("@Vas17", CitationCopy.copiedText(CitationCopy.Kind.KEY, paper, CitationKeyForm.AT))
    }

    @Test
    fun aFetchedRecordWithANullDoiKeepsTheCatalogDoi() {
        // Null identifiers do not clear the catalog DOI, and type journal gives the same entry as
        // the catalog alone.
        val detail = JSONObject("""{"type":"journal","identifiers":{"doi":null,"arxiv":null}}""")
        runBlocking { PaperBibliography.adopt(paper, detail) }
        assertEquals(catalogBibTeX, CitationCopy.copiedText(CitationCopy.Kind.BIBTEX, paper, CitationKeyForm.PANDOC))
    }
}
