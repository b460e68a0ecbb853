package com.bradania.zotero.reading

import android.app.Application
import com.bradania.zotero.pdf.PdfiumEngine
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts.FontName
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination
import org.json.JSONArray
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A paper's reading structure, built from a PDF the test writes, as the app asks the cache for it. */
// A plain Application until BradaniaApplication is in the build.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class ReadingAstCacheTest {
    @get:Rule
    val folder = TemporaryFolder()

    @Test
    fun readsATwoColumnPaperInOrderAndCachesItsStructure() = runBlocking {
        val pdf = paper(twoColumns = true)
        val cacheDir = folder.newFolder("cache")
        val ast = ast(pdf, cacheDir)
        val blocks = ast.blocks()
        assertEquals("Reading Lines of Print", blocks.first().getString("text"))
        // The left column is read to its foot before the right one.
        assertEquals(
            listOf("Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot"),
            blocks.filter { it.getString("kind") == "paragraph" }.map { it.getString("text").substringBefore(' ') }
                .filter { it in PARAGRAPHS },
        )
        assertEquals(
            listOf("1 Introduction" to 0, "2 Methods" to 0, "2.1 Data" to 1, "3 Results" to 0),
            ast.outline().filter { it.first[0].isDigit() },
        )
        val caption = blocks.single { it.getString("kind") == "caption" }
        assertEquals("Figure 1: Lines joined into blocks.", caption.getString("text"))
        val references = blocks.filter { it.getString("kind") == "reference" }
        assertTrue(references.first().getString("text").startsWith("[1] A. Writer."))
        val mentions = ast.getJSONArray("citationMentions").objects()
        assertEquals(caption.getString("id"), mentions.single { it.getString("label") == "Figure 1" }.getString("targetBlockId"))
        val cited = mentions.single { it.getString("label") == "[2]" }
        assertEquals("reference", cited.getString("kind"))
        assertTrue(references.single { it.getString("id") == cited.getString("targetBlockId") }.getString("text").contains("[2] B. Reader"))
        // The second ask is answered from the file, which the troubleshooting row sizes and clears.
        val cached = File(cacheDir, "reading-ast/${ReadingAstCache.key("paper", pdf)}.json")
        assertEquals(cached.readText(), ast(pdf, cacheDir).toString())
        assertEquals(cached.length(), ReadingAstCache.sizeBytes(cacheDir) - stampsLength(cached))
        ReadingAstCache.clear(cacheDir)
        assertEquals(0L, ReadingAstCache.sizeBytes(cacheDir))
    }

    @Test
    fun readsAOneColumnPaperAcrossItsPagesWithEachReferenceApart() = runBlocking {
        val ast = ast(paper(twoColumns = false), null)
        val paragraphs = ast.blocks().filter { it.getString("kind") == "paragraph" }
        assertEquals(PARAGRAPHS, paragraphs.map { it.getString("text").substringBefore(' ') }.filter { it in PARAGRAPHS })
        assertEquals(listOf(0, 0, 1, 0), ast.outline().filter { it.first[0].isDigit() }.map { it.second })
        // Entries a little further apart than an entry's own wrapped lines are blocks of their own.
        val references = ast.blocks().filter { it.getString("kind") == "reference" }
        assertEquals(listOf("[1]", "[2]", "[3]"), references.map { it.getString("text").substringBefore(' ') })
        assertTrue(references[1].getString("text").endsWith("Layout, 2020."))
        // The page numbers the bands learned are running matter, not text.
        assertEquals(listOf("1", "3"), ast.blocks().filter { it.getString("kind") == "headerFooter" }.map { it.getString("text") })
    }

    @Test
    fun aCaptionLabelBelowAClearGapOpensACaptionOfItsOwn() = runBlocking {
        val pdf = PDDocument().use { doc ->
            val page = PDPage(PDRectangle.LETTER).also(doc::addPage)
            val font = PDType1Font(FontName.TIMES_ROMAN)
            PDPageContentStream(doc, page).use { out ->
                fun show(text: String, y: Float, size: Float) {
                    out.beginText()
                    out.setFont(font, size)
                    out.newLineAtOffset(72f, y)
                    out.showText(text)
                    out.endText()
                }
                filler("Alpha", 8, 90).forEachIndexed { i, line -> show(line, 700f - 12f * i, 10f) }
                // The first caption's rows stand 11 pt apart; the next label row 13 pt lower, which
                // leaves more than half a row (8.1 pt at size 9) clear above it.
                show("Figure 1: Lines joined into blocks and read", 590f, 9f)
                show("in the order of their columns.", 579f, 9f)
                show("Figure 2. Rows set a little further apart.", 566f, 9f)
                filler("Bravo", 6, 90).forEachIndexed { i, line -> show(line, 540f - 12f * i, 10f) }
            }
            File(folder.root, "captions.pdf").also(doc::save)
        }
        val captions = ast(pdf, null).blocks().filter { it.getString("kind") == "caption" }
        assertEquals(
            listOf("Figure 1: Lines joined into blocks and read in the order of their columns.", "Figure 2. Rows set a little further apart."),
            captions.map { it.getString("text") },
        )
    }

    /** The AST of [pdf] as the app asks for it; with no cache folder nothing is kept. */
    private suspend fun ast(pdf: File, cacheDir: File?): JSONObject {
        val doc = PdfiumEngine.open(pdf)
        try {
            return JSONObject(String(ReadingAstCache.astJson(doc, "paper", pdf, cacheDir), Charsets.UTF_8))
        } finally {
            doc.close()
        }
    }

    private fun stampsLength(ast: File) = File(ast.parentFile, ast.name.removeSuffix(".json") + ".stamps").length()

    private fun JSONObject.blocks() = getJSONArray("blocks").objects().sortedBy { it.getInt("readingOrder") }

    /** The outline's titles and levels, depth first. */
    private fun JSONObject.outline(): List<Pair<String, Int>> {
        val out = ArrayList<Pair<String, Int>>()
        fun walk(nodes: JSONArray) {
            for (node in nodes.objects()) {
                out += node.getString("title") to node.getInt("level")
                walk(node.getJSONArray("children"))
            }
        }
        walk(getJSONArray("outline"))
        return out
    }

    private fun JSONArray.objects() = (0 until length()).map { getJSONObject(it) }

    /**
     * A paper as LaTeX sets one: title and authors, an abstract, numbered sections in one or two
     * columns, a figure caption, and a numbered reference list whose entries carry `cite.` named
     * destinations that the citation marks in the text link to.
     */
    private fun paper(twoColumns: Boolean): File = PDDocument().use { doc ->
        val regular = PDType1Font(FontName.TIMES_ROMAN)
        val bold = PDType1Font(FontName.TIMES_BOLD)
        val columns = if (twoColumns) listOf(72f, 316f) else listOf(72f)
        val width = if (twoColumns) 224f else 468f
        val destinations = LinkedHashMap<String, PDPageDestination>()
        val links = ArrayList<Triple<PDPage, PDRectangle, String>>()
        var page = PDPage(PDRectangle.LETTER).also(doc::addPage)
        var out = PDPageContentStream(doc, page)
        var column = 0
        var y = 700f
        fun show(text: String, x: Float, size: Float, font: PDType1Font = regular, cites: Boolean = true) {
            out.beginText()
            out.setFont(font, size)
            out.newLineAtOffset(x, y)
            out.showText(text)
            out.endText()
            // A citation mark links to its entry's named destination, as hyperref sets it; an
            // entry's own label links nowhere.
            if (cites) Regex("""\[(\d)]""").findAll(text).forEach { mark ->
                val left = x + font.getStringWidth(text.substring(0, mark.range.first)) / 1000f * size
                val right = x + font.getStringWidth(text.substring(0, mark.range.last + 1)) / 1000f * size
                links += Triple(page, PDRectangle(left, y - 2f, right - left, size), "cite.ref${mark.groupValues[1]}")
            }
        }
        // The page number stands at the foot, just above the outer twelfth that page edges take.
        fun folio() {
            y = 66f
            show("${doc.numberOfPages}", 300f, 10f)
        }
        fun down(by: Float) {
            y -= by
            if (y >= 72f) return
            if (column + 1 < columns.size) {
                column++
            } else {
                folio()
                out.close()
                page = PDPage(PDRectangle.LETTER).also(doc::addPage)
                out = PDPageContentStream(doc, page)
                column = 0
            }
            y = 640f
        }
        fun paragraph(lines: List<String>) {
            lines.forEachIndexed { i, line -> show(line, columns[column] + if (i == 0) 10f else 0f, 10f); down(12f) }
            down(6f)
        }
        fun heading(text: String) {
            down(6f)
            show(text, columns[column], 12f, bold)
            down(20f)
        }
        show("Reading Lines of Print", 200f, 18f, bold)
        y = 676f
        show("Ada Writer and Ben Reader", 240f, 11f)
        y = 640f
        // The abstract spans the page, so the columns start below it.
        filler("Abstract", 6, 90).forEach { show(it, 72f, 10f); y -= 12f }
        y -= 18f
        val columnTop = y
        heading("1 Introduction")
        paragraph(filler("Alpha", 8, if (twoColumns) 44 else 90) + "as the first study [1] showed for print.")
        paragraph(filler("Bravo", 6, if (twoColumns) 44 else 90))
        heading("2 Methods")
        paragraph(filler("Charlie", 7, if (twoColumns) 44 else 90) + "We follow Figure 1 and the survey [2].")
        if (twoColumns) {
            column = 1
            y = columnTop
        }
        heading("2.1 Data")
        paragraph(filler("Delta", 8, if (twoColumns) 44 else 90))
        show("Figure 1: Lines joined into blocks.", columns[column], 9f)
        down(24f)
        heading("3 Results")
        paragraph(filler("Echo", 9, if (twoColumns) 44 else 90))
        paragraph(filler("Foxtrot", 5, if (twoColumns) 44 else 90) + "These agree with the counts [1].")
        out.close()
        page = PDPage(PDRectangle.LETTER).also(doc::addPage)
        out = PDPageContentStream(doc, page)
        y = 700f
        show("References", 72f, 12f, bold)
        // Entries stand as LaTeX sets them: lines 11 pt apart, a little more between entries, a
        // wrapped line indented under its entry.
        listOf(
            listOf("[1] A. Writer. Reading lines of print. Journal of Pages, 12:1-9, 2019."),
            listOf("[2] B. Reader and C. Scribe. A survey of layout. In Proceedings of", "the Conference of Layout, 2020."),
            listOf("[3] D. Setter. Columns and their order. Press of Types, 2018."),
        ).forEachIndexed { i, entry ->
            y -= 15f
            destinations["cite.ref${i + 1}"] = PDPageXYZDestination().also {
                it.page = page
                it.left = 72
                it.top = (y + 9f).toInt()
            }
            entry.forEachIndexed { row, text ->
                if (row > 0) y -= 11f
                show(text, if (row > 0) 84f else 72f, 9f, cites = false)
            }
        }
        folio()
        out.close()
        for ((onPage, rect, name) in links) {
            onPage.annotations.add(PDAnnotationLink().also { link ->
                link.rectangle = rect
                link.action = PDActionGoTo().also { it.destination = PDNamedDestination(name) }
            })
        }
        val names = PDDestinationNameTreeNode().also { it.names = destinations }
        doc.documentCatalog.names = PDDocumentNameDictionary(doc.documentCatalog).also { it.dests = names }
        File(folder.root, if (twoColumns) "two.pdf" else "one.pdf").also(doc::save)
    }

    /** [count] lines of prose about [width] characters wide, the first opening with [first], the last ending a sentence. */
    private fun filler(first: String, count: Int, width: Int): List<String> = (0 until count).map { line ->
        val text = StringBuilder(if (line == 0) "$first " else "")
        var word = line * 5
        while (text.length < width) text.append(WORDS[word++ % WORDS.size]).append(' ')
        text.toString().trim() + if (line == count - 1) "." else ""
    }

    private companion object {
        val PARAGRAPHS = listOf("Alpha", "Bravo", "Charlie", "Delta", "Echo", "Foxtrot")
        val WORDS = ("the reader joins each line of a page into paragraphs that follow the columns " +
            "of print in their order and keeps the headings apart from the text").split(' ')
    }
}
