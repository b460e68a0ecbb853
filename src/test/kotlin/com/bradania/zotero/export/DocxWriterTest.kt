/*
 * Writes a two-paragraph note outline and one formatted citation through `DocxWriter`, then opens
 * the resulting bytes as a zip. The test checks the exact set of package parts, parses each part
 * as namespaced XML, and reads the document's paragraphs in order with their style. The outline's
 * text includes &, < and >. Every part has to parse, and that text has to come back intact, so any
 * unescaped XML fails the test. The last paragraph's runs are checked to confirm that italic
 * styling reaches the output.
 */
package com.bradania.zotero.export

import com.bradania.zotero.cite.styles.CitationStyle
import com.bradania.zotero.cite.styles.FormattedReference
import com.bradania.zotero.cite.styles.StyledText
import com.bradania.zotero.cite.styles.ThemeCitations
import com.bradania.zotero.companion.NoteOutline
import java.io.ByteArrayInputStream
import java.util.zip.ZipInputStream
import javax.xml.parsers.DocumentBuilderFactory
import org.junit.Assert.assertEquals
import org.junit.Test
import org.w3c.dom.Element

/** A research theme written as a Word document by [DocxWriter]: a package of well-formed parts, its paragraphs in order, then the references. */
class DocxWriterTest {
    @Test
    fun aThemeBecomesADocxWithItsReferences() {
        // The ampersand and angle brackets would break the XML if written unescaped. The parse
        // below would then throw.
        val outline = NoteOutline.parse("Why graphs & <nodes> matter.\n\nMessage passing.\n")
        val entry = StyledText("Lovelace, A. (2021). ") + StyledText("Graph Networks", italic = true)
        // One cited key, "ada", in APA, with its full entry and its in-text form. Only the full
        // entry is expected in the output.
        val citations = ThemeCitations(CitationStyle.APA, listOf("ada"), mapOf("ada" to FormattedReference(entry, StyledText("(Lovelace, 2021)"), FormattedReference.Origin.DEVICE)))
        val bytes = DocxWriter.write(outline, citations, "References")

        val parts = HashMap<String, ByteArray>()
        // `generateSequence` stops when `nextEntry` returns null. Each `readBytes` reads only the
        // current entry.
        ZipInputStream(ByteArrayInputStream(bytes)).use { zip -> generateSequence { zip.nextEntry }.forEach { parts[it.name] = zip.readBytes() } }
        // The comparison is against an exact set, so an extra or missing part fails the test.
        assertEquals(
            setOf("[Content_Types].xml", "_rels/.rels", "word/_rels/document.xml.rels", "word/document.xml", "word/styles.xml"),
            parts.keys,
        )
        // Namespace awareness is needed for the `getElementsByTagNameNS` lookups below to match
        // the `w:` elements.
        val factory = DocumentBuilderFactory.newInstance().apply { isNamespaceAware = true }
        val xml = parts.mapValues { (_, part) -> factory.newDocumentBuilder().parse(ByteArrayInputStream(part)) }
        val w = "http://schemas.openxmlformats.org/wordprocessingml/2006/main"
        val paragraphs = xml.getValue("word/document.xml").getElementsByTagNameNS(w, "p").let { list -> (0 until list.length).map { list.item(it) as Element } }
        // Returns null for a paragraph without a `pStyle`, as the outline's plain paragraphs are
        // expected to be.
        fun Element.style() = getElementsByTagNameNS(w, "pStyle").item(0)?.attributes?.getNamedItemNS(w, "val")?.nodeValue
        // The outline paragraphs come first, then the "References" heading with style Heading1,
        // then the entry. The entry's runs join into one text.
        assertEquals(
            listOf(null to "Why graphs & <nodes> matter.", null to "Message passing.", "Heading1" to "References", null to "Lovelace, A. (2021). Graph Networks"),
            paragraphs.map { it.style() to it.textContent },
        )
        // The title in the entry keeps its italics.
        val italic = paragraphs.last().getElementsByTagNameNS(w, "r").let { runs -> (0 until runs.length).map { runs.item(it) as Element } }
            .filter { it.getElementsByTagNameNS(w, "i").length > 0 }.map { it.textContent }
        assertEquals(listOf("Graph Networks"), italic)
    }
}
