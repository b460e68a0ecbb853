package com.bradania.zotero.rename

import java.io.ByteArrayInputStream
import javax.xml.parsers.SAXParserFactory
import org.xml.sax.Attributes
import org.xml.sax.helpers.DefaultHandler

/**
 * arXiv metadata lookup via the public Atom export endpoint. Returns null when
 * no entry is found or the feed fails to parse; throws [PaperLookupException]
 * on a non-2xx status.
 */
class ArxivLookup(
    private val fetch: suspend (PaperLookupRequest) -> PaperLookupResponse =
        okHttpPaperLookupFetch,
) {
    /** Fetch metadata for an arXiv id (e.g. `2401.00123` or `gr-qc/0201001`). */
    suspend fun metadataForArxivId(id: String): PaperMetadata? {
        val url = "https://export.arxiv.org/api/query" + query(listOf(
            "id_list" to id,
            "max_results" to "1",
        ))
        val resp = fetch(PaperLookupRequest(url))
        // A non-2xx status throws rather than returning null, so callers can tell a failed request
        // apart from an id with no entry.
        if (resp.status !in 200..299) throw PaperLookupException(resp.status)
        return parse(resp.body, id)
    }

    private class AtomHandler : DefaultHandler() {
        var sawEntry = false
        var published: String? = null
        var title: String? = null
        var doi: String? = null
        val authors = ArrayList<String>()

        private var inEntry = false
        private var inAuthor = false
        private val buffer = StringBuilder()

        override fun startElement(uri: String?, localName: String?, qName: String, attributes: Attributes?) {
            when (qName) {
                "entry" -> { inEntry = true; sawEntry = true }
                "author" -> if (inEntry) inAuthor = true
            }
            // Each start tag clears the buffer, so at endElement it holds only the text that
            // follows the innermost open tag.
            buffer.setLength(0)
        }

        override fun characters(ch: CharArray, start: Int, length: Int) {
            // SAX may deliver one element's text in several chunks, so chunks are appended and
            // read only at endElement.
            buffer.appendRange(ch, start, start + length)
        }

        override fun endElement(uri: String?, localName: String?, qName: String) {
            val text = buffer.toString().trim()
            buffer.setLength(0)
            // Elements outside an entry, such as the feed's own title, never fill any field.
            if (!inEntry) {
                if (qName == "entry") inEntry = false
                return
            }
            // The first value seen inside the entry wins. Names count only inside an author
            // element.
            when (qName) {
                "title" -> if (title == null) title = text
                "name" -> if (inAuthor && text.isNotEmpty()) authors += text
                "published" -> if (published == null) published = text
                "arxiv:doi", "doi" -> if (doi == null) doi = text.nullIfBlank()
                "author" -> inAuthor = false
                "entry" -> inEntry = false
            }
        }
    }

    companion object {
        private val WHITESPACE = Regex("\\s+")

        fun parse(atom: ByteArray, id: String): PaperMetadata? {
            val handler = AtomHandler()
            try {
                val factory = SAXParserFactory.newInstance().apply {
                    // Each feature is set inside runCatching, so a parser that rejects one still
                    // parses.
                    runCatching { setFeature("http://apache.org/xml/features/disallow-doctype-decl", true) }
                    runCatching { setFeature("http://xml.org/sax/features/external-general-entities", false) }
                }
                factory.newSAXParser().parse(ByteArrayInputStream(atom), handler)
            } catch (_: Exception) {
                // A malformed feed yields null, the same as a lookup that found nothing.
                return null
            }
            // A feed with no entry element means the id matched nothing.
            if (!handler.sawEntry) return null

            // The published stamp leads with the year; it can be consumed
            // directly without a full date parse. Years not after 1900 are
            // dropped.
            val pubYear = handler.published?.take(4)?.toIntOrNull()?.takeIf { it > 1900 }

            val family = PaperAuthorName.familyNames(handler.authors)
            // Runs of whitespace, including newlines, collapse to single spaces, e.g. "Deep\n
            // Nets" becomes "Deep Nets".
            val cleanTitle = handler.title?.let { raw ->
                raw.split(WHITESPACE).filter { it.isNotEmpty() }.joinToString(" ")
            }.nullIfBlank()

            val meta = PaperMetadata(
                authors = family,
                year = pubYear,
                title = cleanTitle,
                // The venue is always tagged as arXiv. When the entry declares
                // a DOI we use it, otherwise we synthesize the canonical
                // `10.48550/arXiv.<id>` DOI.
                journal = "arXiv",
                doi = handler.doi ?: "10.48550/arXiv.$id",
            )
            // Null when PaperMetadata reports itself empty.
            return meta.takeIf { !it.isEmpty }
        }
    }
}
