/*
 * Exercises PdfiumEngine on PDFs that the test writes with PDFBox into a temporary folder. paper()
 * builds a three-page Letter document, and every test opens its own copy and closes it at the end.
 * The checks compare the engine's answers with what PDFBox put in: page size and labels, rendered
 * pixels, text, search hits, links and the outline. Rectangles are given in PDF points with y
 * growing upward, which is why their top is larger than their bottom. Views are in pixels with y
 * growing downward, so most of the worked numbers flip y against the page height of 792.
 */
package com.bradania.zotero.pdf

import android.app.Application
import android.graphics.Color
import android.graphics.PointF
import android.graphics.Rect
import android.graphics.RectF
import android.util.Size
import com.bradania.zotero.pdf.Rule as RuledLine
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDPageLabelRange
import org.apache.pdfbox.pdmodel.common.PDPageLabels
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.action.PDActionURI
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageFitDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDDocumentOutline
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.outline.PDOutlineItem
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The PDF engine's jobs, each through [PdfiumEngine.open] on a PDF the test writes. */
// A plain Application until BradaniaApplication is in the build.
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class PdfiumEngineTest {
    @get:Rule
    val folder = TemporaryFolder()

    /**
     * The body runs inside runBlocking, so the engine's calls are made from a coroutine.
     */
    @Test
    fun opensAPaperAndRendersSizesAndLabelsItsPages() = runBlocking {
        val doc = PdfiumEngine.open(paper())
        assertEquals(3, doc.pageCount())
        val size = doc.pageSizePoints(0)
        // US Letter is 612 by 792 points.
        assertEquals(Size(612, 792), size)
        assertEquals(listOf("i", "ii", "1"), doc.pageLabels())
        // Fitting 612 by 792 into 306 by 396 gives a scale of 0.5.
        val viewport = PdfViewport.fit(0, size, 306, 396)
        val page = doc.render(viewport)!!
        assertEquals(306 to 396, page.width to page.height)
        // The black box drawn at 100..200 x 600..700 lands where the page-to-view mapping says.
        val box = doc.pageRectToView(viewport, RectF(100f, 700f, 200f, 600f))!!
        // x: 100 * 0.5 = 50 and 200 * 0.5 = 100. y: (792 - 700) * 0.5 = 46 and (792 - 600) * 0.5 =
        // 96.
        assertEquals(Rect(50, 46, 100, 96), box)
        assertEquals(Color.BLACK, page.getPixel(box.centerX(), box.centerY()))
        // Ten pixels right of the box is unpainted page, which renders white.
        assertEquals(Color.WHITE, page.getPixel(box.right + 10, box.centerY()))
        val corner = doc.viewToPage(viewport, 50f, 46f)!!
        // The inverse mapping: 50 / 0.5 = 100, and 792 - 46 / 0.5 = 700.
        assertEquals(100f to 700f, corner.x to corner.y)
        doc.close()
    }

    @Test
    fun selectsTheWordUnderATapAndCopiesTheSelection() = runBlocking {
        val doc = PdfiumEngine.open(paper())
        // A tap on the "w" of "Hello world".
        val index = doc.charIndexAt(0, PointF(106f, 722f))
        val word = doc.wordRangeAt(0, index)!!
        assertEquals("world", doc.selectedText(0, word))
        val rect = doc.selectionRects(0, word).single()
        // The word's box runs from the end of "Hello " to the end of "world", rounded to one
        // decimal.
        assertEquals(listOf(102.7f, 131.3f), listOf(rect.left, rect.right).map { Math.round(it * 10) / 10f })
        // A point with no text under it gives -1.
        assertEquals(-1, doc.charIndexAt(0, PointF(400f, 300f)))
        val all = 0 until doc.charCount(0)
        // The text layer puts \r\n between the two lines written on page 0.
        assertEquals("Hello world\r\nSecond line of text", doc.selectedText(0, all))
        doc.close()
    }

    @Test
    fun searchFindsEachMatchWithItsPlaceOnThePage() = runBlocking {
        val doc = PdfiumEngine.open(paper())
        // The upper-case query matches "line", so the search ignores case.
        val hits = doc.search(0, "LINE")
        assertEquals(1, hits.size)
        val hit = hits.single()
        assertEquals("line", doc.selectedText(0, hit.charIndex until hit.charIndex + hit.charCount))
        // The snippet joins the lines with a space, where selectedText uses \r\n.
        assertEquals("Hello world Second line of text", hit.snippet)
        // The second line's baseline is at 720 - 20 = 700. The hit's bottom sits just below it,
        // within 1 point.
        assertEquals(698f, hit.rects.single().bottom, 1f)
        // "o" occurs in Hello, world, Second and of: 4 hits.
        assertEquals(4, doc.search(0, "o").size)
        // Page 1 has no text, so the search gives an empty list.
        assertEquals(emptyList<OpenPdfDocument.SearchHit>(), doc.search(1, "line"))
        doc.close()
    }

    @Test
    fun readsLinksAndTheOutline() = runBlocking {
        val doc = PdfiumEngine.open(paper())
        val (inside, web) = doc.pageLinks(0)
        assertEquals(OpenPdfDocument.PageLink(RectF(72f, 520f, 172f, 500f), 2, 700f, null), inside)
        assertEquals(null, web.destPageIndex)
        // Only the web link has a URI; the internal GoTo link has none.
        assertEquals(listOf("https://example.org/paper"), doc.pageLinkUris(0))
        // Details was added under Introduction, so its last value is 1 and the top item's is 0.
        assertEquals(
            listOf(OpenPdfDocument.OutlineEntry("Introduction", 0, 0), OpenPdfDocument.OutlineEntry("Details", 2, 1)),
            doc.outline(),
        )
        doc.close()
    }

    @Test
    fun rendersPageThumbnails() = runBlocking {
        val doc = PdfiumEngine.open(paper())
        val thumbnail = doc.renderThumbnail(0, 100)!!
        // A width of 100 scales 792 points to 792 * 100 / 612 = 129.4, which gives 129 rows. The
        // box middle lands at 150 * 100 / 612 = 24.5 and (792 - 650) * 100 / 612 = 23.2.
        assertEquals(100 to 129, thumbnail.width to thumbnail.height)
        // The box's middle, (150, 650) in page points, at 100/612 pixels a point.
        assertEquals(Color.BLACK, thumbnail.getPixel(24, 23))
        doc.close()
    }

    @Test
    fun bakesTheSoftDarkPage() = runBlocking {
        val doc = PdfiumEngine.open(paper())
        // A half-scale render of page 0 at 306 by 396, the same size fit gave in the first test.
        val source = doc.render(PdfViewport(0, 0.5f, 0f, 0f, 306, 396))!!
        // The page size and the scale and offsets given to bake match the viewport the source was
        // rendered with. this is the runBlocking scope.
        val dark = SoftDarkPageRenderer(doc, this).bake(0, 612f, 792f, 0.5f, 0f, 0f, source)
        assertEquals(306 to 396, dark.width to dark.height)
        // The tone pass covers the whole page; the source is handed over and recycled.
        assertTrue(shadowOf(dark).description.contains("with ColorMatrixColorFilter"))
        assertTrue(source.isRecycled)
        doc.close()
    }

    @Test
    fun sizesAndMapsATurnedPageAsItIsShown() = runBlocking {
        val file = folder.newFile("turned.pdf")
        PDDocument().use { pdf ->
            val page = PDPage(PDRectangle.LETTER).apply { rotation = 90 }
            pdf.addPage(page)
            PDPageContentStream(pdf, page).use { content ->
                content.addRect(100f, 600f, 100f, 100f)
                content.fill()
            }
            pdf.save(file)
        }
        val doc = PdfiumEngine.open(file)
        val size = doc.pageSizePoints(0)
        // The reported size is the shown one: width and height swap to 792 by 612.
        assertEquals(Size(792, 612), size)
        val viewport = PdfViewport(0, 0.5f, 0f, 0f, 396, 306)
        val box = doc.pageRectToView(viewport, RectF(100f, 700f, 200f, 600f))!!
        // Turned 90 degrees, view x comes from page y and view y from page x, each at half scale.
        // y 600..700 gives 300..350, and x 100..200 gives 50..100.
        assertEquals(Rect(300, 50, 350, 100), box)
        assertEquals(Color.BLACK, doc.render(viewport)!!.getPixel(box.centerX(), box.centerY()))
        val matrix = doc.pageToViewMatrix(viewport)!!
        // The box's top-left corner turns to the top-right of its place on screen.
        val corner = floatArrayOf(100f, 700f).also(matrix::mapPoints)
        // Corner (100, 700) maps to (700 * 0.5, 100 * 0.5) = (350, 50).
        assertEquals(listOf(350f, 50f), corner.map { Math.round(it).toFloat() })
        doc.close()
    }

    @Test
    fun joinsTableRulesThatTouchPastADistantRuleSortedBetweenThem() {
        // Sorted by height the distant rule comes between the two halves of one table line.
        val folded = RuledLine.fold(listOf(
            RuledLine(0f, 100f, 50f, 100f, 0.5f),
            RuledLine(300f, 100.4f, 400f, 100.4f, 0.5f),
            RuledLine(40f, 100.6f, 120f, 100.6f, 0.5f),
        ))
        // The first and third rules overlap in x (40 < 50) and lie within 0.6 of each other in y,
        // so they join into 0..120. The one at 300..400 stays apart.
        assertEquals(listOf(0f to 120f, 300f to 400f), folded.map { it.from to it.to })
    }

    /** Three Letter pages: text and a black box on the first, links to the third and the web,
     *  an outline, and labels i, ii, 1. */
    private fun paper(): File {
        val file = folder.newFile("paper.pdf")
        PDDocument().use { pdf ->
            val pages = List(3) { PDPage(PDRectangle.LETTER).also(pdf::addPage) }
            // Helvetica is one of the standard 14 fonts, so nothing is embedded.
            val font = PDType1Font(Standard14Fonts.FontName.HELVETICA)
            PDPageContentStream(pdf, pages[0]).use { content ->
                content.beginText()
                content.setFont(font, 12f)
                // The first baseline starts at (72, 720). The next offset moves 20 points down, to
                // 700.
                content.newLineAtOffset(72f, 720f)
                content.showText("Hello world")
                content.newLineAtOffset(0f, -20f)
                content.showText("Second line of text")
                content.endText()
                // The box fills 100..200 in x and 600..700 in y, in PDF points.
                content.addRect(100f, 600f, 100f, 100f)
                content.fill()
            }
            val inside = PDAnnotationLink().apply {
                rectangle = PDRectangle(72f, 500f, 100f, 20f)
                action = PDActionGoTo().apply {
                    destination = PDPageXYZDestination().apply {
                        page = pages[2]
                        // This top value is the 700f that the engine reports for the link's
                        // destination.
                        top = 700
                    }
                }
            }
            val web = PDAnnotationLink().apply {
                rectangle = PDRectangle(72f, 400f, 100f, 20f)
                action = PDActionURI().apply { uri = "https://example.org/paper" }
            }
            // The list order here is the order that pageLinks returns.
            pages[0].annotations = listOf(inside, web)
            val outline = PDDocumentOutline()
            val intro = PDOutlineItem().apply {
                title = "Introduction"
                destination = PDPageFitDestination().apply { page = pages[0] }
            }
            intro.addLast(PDOutlineItem().apply {
                title = "Details"
                destination = PDPageFitDestination().apply { page = pages[2] }
            })
            outline.addLast(intro)
            pdf.documentCatalog.documentOutline = outline
            // Lower-case roman from page 0 gives i and ii. A decimal range starting at page 2
            // restarts numbering at 1.
            pdf.documentCatalog.pageLabels = PDPageLabels(pdf).apply {
                setLabelItem(0, PDPageLabelRange().apply { style = PDPageLabelRange.STYLE_ROMAN_LOWER })
                setLabelItem(2, PDPageLabelRange().apply { style = PDPageLabelRange.STYLE_DECIMAL })
            }
            pdf.save(file)
        }
        return file
    }
}
