/*
 * Builds a one-page Letter PDF in memory with PDFBox, then checks what the native core reads back
 * from it. The three lines of text go through glyphs, assembled lines, glyph runs, embedded link
 * structure and font names, and then through a caller-built line table and its rule calls. A
 * hand-made block tree of the same lines goes through the reading-prepare envelope. Each test
 * opens its own document from fresh bytes made by `paper`, and it closes the document itself. The
 * tests then check that the closed handles answer null or zero.
 */
package com.bradania.zotero.core

import android.app.Application
import com.bradania.zotero.reading.FaceClass
import java.io.ByteArrayOutputStream
import java.nio.ByteBuffer
import java.nio.ByteOrder
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertNull
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Reading preparation over a PDF made here: the core's glyphs and lines, then the reading envelope. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ReadingPreparationTest {
    /**
     * The expected text of the three lines, in order. Both the PDF writer and the assertions read
     * it, so changing a line changes the glyph count, the line table and the block text together.
     */
    private val lines = listOf("Introduction", "Reading mode reflows this line", "and the one below it.")

    /**
     * Each call writes a new document and saves it to bytes. No test shares PDFBox state with
     * another.
     */
    private fun paper(): ByteArray = PDDocument().use { doc ->
        val page = PDPage(PDRectangle.LETTER)
        doc.addPage(page)
        PDPageContentStream(doc, page).use { text ->
            text.beginText()
            text.setFont(PDType1Font(FontName.HELVETICA_BOLD), 18f)
            // Sets the heading's baseline at x 72, y 700. The named destination below uses top
            // 718, which is this baseline plus the 18-point font size.
            text.newLineAtOffset(72f, 700f)
            text.showText(lines[0])
            text.setFont(PDType1Font(FontName.HELVETICA), 11f)
            // The offset is taken from the start of the previous line, so the second baseline sits
            // at 700 − 30 = 670 and the third at 670 − 14 = 656.
            text.newLineAtOffset(0f, -30f)
            text.showText(lines[1])
            text.newLineAtOffset(0f, -14f)
            text.showText(lines[2])
            text.endText()
        }
        // The heading as LaTeX's hyperref names it, and a link to it.
        val heading = PDPageXYZDestination().also { it.page = page; it.top = 718 }
        // A named destination tree with the single key "section.1". The link annotation below
        // points at that key and not directly at the page.
        val names = PDDestinationNameTreeNode().also { it.names = mapOf("section.1" to heading) }
        doc.documentCatalog.names = PDDocumentNameDictionary(doc.documentCatalog).also { it.dests = names }
        page.annotations.add(PDAnnotationLink().also {
            // The link box runs from x 72 to 172 and from y 670 to 682. The test checks only the
            // link's target, not which glyphs the box covers.
            it.rectangle = PDRectangle(72f, 670f, 100f, 12f)
            it.destination = PDNamedDestination("section.1")
        })
        // `doc::save` writes into the stream inside `also`, so the bytes are complete before `use`
        // closes the document.
        ByteArrayOutputStream().also(doc::save).toByteArray()
    }

    @Test
    fun aPapersLinesBecomeReadingRows() {
        val document = CorePdf.open(paper())!!
        assertEquals(1, document.pageCount)
        val glyphs = document.glyphs(0)!!
        // 12 + 30 + 21 = 63 glyphs. The spaces count as glyphs too.
        assertEquals(lines.sumOf { it.length }, glyphs.count)
        assertEquals("Helvetica-Bold", glyphs.fontName(0))
        assertEquals('I'.code.toLong(), glyphs.code(0))
        val assembled = glyphs.lines!!
        assertEquals(3, assembled.count)
        // Turns each assembled line back into text by mapping glyph codes to characters. This
        // checks both the grouping into lines and the glyph order within each line.
        val spelled = (0 until assembled.count).map { line -> assembled.glyphs(line).joinToString("") { glyphs.code(it).toInt().toChar().toString() } }
        assertEquals(lines, spelled)
        // PDF y grows upward, so the heading, drawn first, has the larger maxY.
        assertTrue(assembled.maxY(0) > assembled.maxY(1))
        // The first line's box picks out its glyphs alone.
        val runs = document.glyphRuns(0, listOf(doubleArrayOf(assembled.minX(0), assembled.maxY(0), assembled.maxX(0), assembled.minY(0))))!!
        // Glyph indices follow drawing order, so the heading's box should give exactly indices 0
        // to 11.
        assertEquals((0 until lines[0].length).toList(), runs.glyphs.toList())
        val structure = document.embeddedStructure()!!
        val link = structure.links.single()
        assertEquals("section.1", link.destinationName)
        // The named destination resolves to page index 0 at y 718, with no third coordinate.
        assertEquals(CoreEmbeddedStructure.Destination(0, 718.0, null), link.destination)
        assertTrue(link.anchor!!.isSectionOfAChapter)
        assertEquals(1, structure.destinations.single().anchor!!.headingDepth)
        // The two fonts come back in the order the content stream set them.
        assertEquals(listOf("Helvetica-Bold", "Helvetica"), document.fontNames(1, 10))

        // Builds a block-tree quad from an assembled line's box. Its page is 1, whereas
        // `glyphs(0)` above counts pages from 0. The top-left corner takes maxY and the
        // bottom-right takes minY, because PDF y grows upward.
        fun quad(line: Int) = JSONObject().put("page", 1)
            .put("top_left", JSONObject().put("x", assembled.minX(line)).put("y", assembled.maxY(line)))
            .put("bottom_right", JSONObject().put("x", assembled.maxX(line)).put("y", assembled.minY(line)))
        val ast = JSONObject().put("fileId", "paper").put("schemaVersion", 1).put("blocks", JSONArray()
            .put(JSONObject().put("id", "b0").put("kind", "heading").put("headingLevel", 1).put("text", lines[0])
                .put("quads", JSONArray().put(quad(0))).put("readingOrder", 0))
            .put(JSONObject().put("id", "b1").put("kind", "paragraph").put("text", lines[1] + " " + lines[2])
                .put("quads", JSONArray().put(quad(1)).put(quad(2))).put("readingOrder", 1)))
        // `readingPrepare` takes and returns UTF-8 JSON bytes. The envelope keeps the input tree
        // as a string under "ast" and adds the prepared rows next to it.
        val envelope = JSONObject(String(BradaniaCore.readingPrepare(ast.toString().toByteArray())))
        // The tree must come back character for character, not re-serialised.
        assertEquals(ast.toString(), envelope.getString("ast"))
        val rows = envelope.getJSONArray("blocks")
        assertEquals("heading", rows.getJSONObject(0).getJSONObject("kind").getString("type"))
        assertEquals("b1", rows.getJSONObject(1).getString("sourceBlockID"))
        assertEquals(lines[1] + " " + lines[2], rows.getJSONObject(1).getString("text"))
        // Each block's fingerprint, for anchors to find their block again.
        assertTrue(envelope.getJSONObject("blockFingerprints").getString("b1").all(Char::isDigit))
        // After `close`, the same handle answers null instead of glyphs.
        document.close()
        assertNull(document.glyphs(0))
    }

    /** A reading-line table ("RLT1") of the assembled lines, each row with its glyphs. */
    private fun table(glyphs: CorePageGlyphs, assembled: CoreAssembledLines): ByteArray {
        val out = ByteArrayOutputStream()
        // Every integer and real in the table is little-endian: four bytes for an int and eight
        // for a double.
        fun int(v: Int) = out.write(ByteBuffer.allocate(4).order(ByteOrder.LITTLE_ENDIAN).putInt(v).array())
        fun real(v: Double) = out.write(ByteBuffer.allocate(8).order(ByteOrder.LITTLE_ENDIAN).putDouble(v).array())
        // Header: a leading tag, version 1, the row count, and a zero.
        int(0x31544C52); int(1); int(assembled.count); int(0)
        for (line in 0 until assembled.count) {
            val text = lines[line].toByteArray()
            val ids = assembled.glyphs(line)
            // Each row's length counts every byte written after it: 16 + 48 + 4 + text + 4 + 4 per
            // glyph id + 4. For the heading that is 76 + 12 + 48 = 136. Adding or removing a field
            // without changing this sum misaligns every later row.
            int(4 * 4 + 6 * 8 + 4 + text.size + 4 + 4 * ids.size + 4)
            int(0); int(0); int(-1); int(0)
            // The first real is 792, the height of a Letter page in points. Then come the line's
            // box and its size, in that order.
            for (v in listOf(792.0, assembled.minX(line), assembled.minY(line), assembled.maxX(line), assembled.maxY(line), assembled.size(line))) real(v)
            int(text.size); out.write(text)
            // The glyph ids are written as a count followed by the ids. They are the indices in
            // `glyphs`, and they are what the unit checks below compare against.
            int(ids.size); ids.forEach(::int)
            int(0)
        }
        return out.toByteArray()
    }

    @Test
    fun aLineTableOverThePapersGlyphsAnswersUnitsAndRules() {
        val document = CorePdf.open(paper())!!
        val glyphs = document.glyphs(0)!!
        // The line table is built from this document's own assembled lines, so its rows and glyph
        // ids match the page exactly.
        val record = document.lines(table(glyphs, glyphs.lines!!))!!
        assertEquals(3, record.count)
        val units = record.allUnits()!!
        assertEquals(lines[1].length, units[1].count)
        assertEquals(glyphs.originX(glyphs.lines!!.glyphs(1)[0]).toFloat(), units[1].x0(0))
        assertEquals(FaceClass.TEXT, units[1].face(0))
        // Rule 9: whether a line's text ends a sentence.
        assertEquals(1.0, record.callF64(9, intArrayOf(2)), 0.0)
        assertEquals(0.0, record.callF64(9, intArrayOf(1)), 0.0)
        record.close()
        // A closed record reports zero rows.
        assertEquals(0, record.count)
        document.close()
    }
}
