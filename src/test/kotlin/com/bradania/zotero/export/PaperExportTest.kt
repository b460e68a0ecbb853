/*
 * Builds a two-page paper and annotates it with a highlight, a sticky note and one ink stroke. It
 * then runs ExportService's annotated PDF, Markdown and notes-bundle outputs into an export folder
 * and checks each one. Next it packs annotations, metadata and ink with BradaniaCore.archiveMake
 * and applies that archive to a second copy of the paper. The models persist through sidecar
 * stores beside each PDF, so a model reopened on the second copy checks what reached disk.
 * PdfDocumentShadow supplies PdfDocument writing under Robolectric, so the annotated PDF can be
 * read back with PDFBox.
 */
package com.bradania.zotero.export

import android.app.Application
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.archive.ArchiveFile
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkPoint
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.pdf.PdfiumEngine
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.Loader
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.json.JSONObject
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.annotation.GraphicsMode

/**
 * Exporting one annotated paper (annotated PDF, notes Markdown, notes bundle, archive) through
 * [ExportService], and importing the archive into another open paper, as the reader's export
 * and import run them.
 */
@Config(application = Application::class, shadows = [PdfDocumentShadow::class])
// Native graphics: the page render and the marks drawn over it go through a real canvas.
@GraphicsMode(GraphicsMode.Mode.NATIVE)
@RunWith(RobolectricTestRunner::class)
class PaperExportTest {
    /**
     * Fresh folders for each test keep the "mine" and "other" papers and their sidecars apart.
     */
    @get:Rule val folder = TemporaryFolder()

    /** A two-page paper with a line of text on its first page. */
    private fun paper(dir: File): File = File(dir, "paper.pdf").also { file ->
        PDDocument().use { doc ->
            repeat(2) { doc.addPage(PDPage()) }
            // Only the first page gets text. Annotation positions name this page as page 1, while
            // ink strokes take a 0-based page index.
            PDPageContentStream(doc, doc.getPage(0)).use {
                it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                it.newLineAtOffset(72f, 700f); it.showText("Graphs are everywhere."); it.endText()
            }
            doc.save(file)
        }
    }

    @Test
    fun anAnnotatedPaperExportsAndItsArchiveImportsIntoAnotherPaper() = runBlocking {
        val pdf = paper(folder.newFolder("mine"))
        // load() runs before add, so the model starts from whatever the sidecar holds; a new
        // folder has none.
        val annotations = AnnotationDocModel(AnnotationSidecarStore(pdf)).also { it.load() }
        annotations.add("highlight", listOf(AnnotationPosition(72.0, 712.0, 200.0, 698.0, 1)), "Graphs are everywhere.", 0, emptyList(), null)
        annotations.add("sticky_note", listOf(AnnotationPosition(400.0, 500.0, 420.0, 480.0, 2)), "ask the authors", 1, emptyList(), null)
        val ink = InkDocModel(InkSidecarStore(pdf)).also { it.load() }
        // The colour is #RRGGBBAA, so "#0000ffff" is opaque blue, as InkDocModelTest's "#ff0000ff"
        // to 0xFFFF0000 shows. Index 1 is the second page.
        ink.addStroke(1, "paper", listOf(InkPoint(100.0, 100.0, 0.0, 0.5), InkPoint(200.0, 150.0, 0.1, 0.5)), "#0000ffff", 2.0)

        val out = folder.newFolder("export")
        val service = ExportService(
            pdf = PdfiumEngine.open(pdf),
            readingFileId = "paper",
            highlights = annotations.highlights,
            paper = ExportService.Paper(id = "paper", title = "Graph Networks", authors = listOf("Lovelace, Ada"), year = 2021),
            inkForPage = { ink.pageStrokes(it) },
        )
        // The output is named from readingFileId plus "-annotated", and both pages must still be
        // there.
        val annotated = service.burnInPdf(out)
        assertEquals("paper-annotated.pdf", annotated.name)
        assertEquals(2, Loader.loadPDF(annotated).use { it.numberOfPages })
        val markdown = service.notesMarkdown(out).readText()
        // The highlighted text appears as a Markdown quote line, and the sticky note's text
        // appears as well.
        assertTrue(markdown, markdown.contains("> Graphs are everywhere.") && markdown.contains("ask the authors"))
        val bundle = JSONObject(service.notesBundle(out).readText())
        // Two annotations give two entries in notes. The ink stroke is not among them.
        assertEquals(2, bundle.getJSONArray("notes").length())

        // The archive, as the reader writes it beside the export, and its import into another copy.
        val archive = BradaniaCore.archiveMake(annotations.doc!!, JSONObject().put("title", "Graph Networks").toString().toByteArray(), ink.doc!!)
        val header = ArchiveFile.header(archive)
        // Compares the count and the ink flag together as one pair: 2 annotations, with ink.
        assertEquals(2 to true, header.annotationCount to header.hasInk)
        val other = paper(folder.newFolder("other"))
        val target = AnnotationDocModel(AnnotationSidecarStore(other)).also { it.load() }
        val targetInk = InkDocModel(InkSidecarStore(other)).also { it.load() }
        // applyArchive must report success. The ink is merged separately from the archive's ink
        // bytes.
        assertTrue(target.applyArchive(archive, bindToZotero = false))
        targetInk.mergeIn(ArchiveFile.inkBytes(archive))

        // A new model over the second copy's sidecar shows the import was written to disk, in its
        // original order.
        val reopened = AnnotationDocModel(AnnotationSidecarStore(other)).also { it.load() }
        assertEquals(listOf("highlight", "sticky_note"), reopened.highlights.map { it.kind })
        // Ink page index 1 holds the one imported stroke.
        assertEquals(1, InkDocModel(InkSidecarStore(other)).also { it.load() }.pageStrokes(1).size)
    }
}
