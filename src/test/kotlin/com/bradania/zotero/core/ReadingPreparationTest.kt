package com.bradania.zotero.core

import android.app.Application
import java.io.ByteArrayOutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName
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
    private val lines = listOf("Introduction", "Reading mode reflows this line", "and the one below it.")

    private fun paper(): ByteArray = PDDocument().use { doc ->
        val page = PDPage(PDRectangle.LETTER)
        doc.addPage(page)
        PDPageContentStream(doc, page).use { text ->
            text.beginText()
            text.setFont(PDType1Font(FontName.HELVETICA_BOLD), 18f)
            text.newLineAtOffset(72f, 700f)
            text.showText(lines[0])
            text.setFont(PDType1Font(FontName.HELVETICA), 11f)
            text.newLineAtOffset(0f, -30f)
            text.showText(lines[1])
            text.newLineAtOffset(0f, -14f)
            text.showText(lines[2])
            text.endText()
        }
        ByteArrayOutputStream().also(doc::save).toByteArray()
    }

    @Test
    fun aPapersLinesBecomeReadingRows() {
        val document = CorePdf.open(paper())!!
        assertEquals(1, document.pageCount)
        val glyphs = document.glyphs(0)!!
        assertEquals(lines.sumOf { it.length }, glyphs.count)
        assertEquals("Helvetica-Bold", glyphs.fontName(0))
        assertEquals('I'.code.toLong(), glyphs.code(0))
        val assembled = glyphs.lines!!
        assertEquals(3, assembled.count)
        val spelled = (0 until assembled.count).map { line -> assembled.glyphs(line).joinToString("") { glyphs.code(it).toInt().toChar().toString() } }
        assertEquals(lines, spelled)
        assertTrue(assembled.maxY(0) > assembled.maxY(1))
        // The first line's box picks out its glyphs alone.
        val runs = document.glyphRuns(0, listOf(doubleArrayOf(assembled.minX(0), assembled.maxY(0), assembled.maxX(0), assembled.minY(0))))!!
        assertEquals((0 until lines[0].length).toList(), runs.glyphs.toList())
        // A PDF without destinations or links has no embedded structure to offer.
        val structure = document.embeddedStructure()!!
        assertTrue(structure.destinations.isEmpty() && structure.links.isEmpty())
        assertEquals(listOf("Helvetica-Bold", "Helvetica"), document.fontNames(1, 10))

        fun quad(line: Int) = JSONObject().put("page", 1)
            .put("top_left", JSONObject().put("x", assembled.minX(line)).put("y", assembled.maxY(line)))
            .put("bottom_right", JSONObject().put("x", assembled.maxX(line)).put("y", assembled.minY(line)))
        val ast = JSONObject().put("fileId", "paper").put("schemaVersion", 1).put("blocks", JSONArray()
            .put(JSONObject().put("id", "b0").put("kind", "heading").put("headingLevel", 1).put("text", lines[0])
                .put("quads", JSONArray().put(quad(0))).put("readingOrder", 0))
            .put(JSONObject().put("id", "b1").put("kind", "paragraph").put("text", lines[1] + " " + lines[2])
                .put("quads", JSONArray().put(quad(1)).put(quad(2))).put("readingOrder", 1)))
        val envelope = JSONObject(String(BradaniaCore.readingPrepare(ast.toString().toByteArray())))
        assertEquals(ast.toString(), envelope.getString("ast"))
        val rows = envelope.getJSONArray("blocks")
        assertEquals("heading", rows.getJSONObject(0).getJSONObject("kind").getString("type"))
        assertEquals("b1", rows.getJSONObject(1).getString("sourceBlockID"))
        assertEquals(lines[1] + " " + lines[2], rows.getJSONObject(1).getString("text"))
        document.close()
        assertNull(document.glyphs(0))
    }
}
