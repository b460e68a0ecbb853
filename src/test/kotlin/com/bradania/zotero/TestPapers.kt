package com.bradania.zotero

import android.os.ParcelFileDescriptor
import androidx.activity.ComponentActivity
import androidx.activity.compose.setContent
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reader.ReaderHost
import com.bradania.zotero.reader.ReaderScreen
import com.bradania.zotero.reader.ReaderWorkspace
import java.io.File
import java.io.OutputStream
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.robolectric.Robolectric

/** Papers the tests write with PDFBox, and the reader screen showing one. */
object TestPapers {
    /** One page of two numbered sections, a heading and a paragraph each. */
    val SECTIONS = listOf(
        "1 Introduction",
        "Attention lets the reader weigh every word of the sentence against the others.",
        "2 Methods",
        "We trained the model on translation pairs for three days on eight machines.",
    )

    /** Two pages for the reading guide: a title page, then the abstract and a numbered section. */
    val GUIDED = arrayOf(
        listOf("Attention for Readers", "A short paper on reading with attention."),
        listOf("Abstract", "We show that attention alone suffices for translation.", "2 Methods", "We trained the model for three days."),
    )

    /** Writes [pages] of lines down from the top left: the even lines as bold headings, the odd ones as body text. */
    fun write(out: OutputStream, vararg pages: List<String>) {
        PDDocument().use { doc ->
            pages.forEach { lines ->
                PDPageContentStream(doc, PDPage().also(doc::addPage)).use {
                    it.beginText()
                    it.newLineAtOffset(72f, 700f)
                    lines.forEachIndexed { i, line ->
                        it.setFont(PDType1Font(if (i % 2 == 0) Standard14Fonts.FontName.HELVETICA_BOLD else Standard14Fonts.FontName.TIMES_ROMAN), if (i % 2 == 0) 14f else 10f)
                        it.showText(line)
                        it.newLineAtOffset(0f, -28f)
                    }
                    it.endText()
                }
            }
            doc.save(out)
        }
    }

    /** Writes [lines] into [file], one a page, at the top left in Helvetica of [size]. */
    fun lines(file: File, size: Float, vararg lines: String): File {
        PDDocument().use { doc ->
            lines.forEach { line ->
                PDPageContentStream(doc, PDPage().also(doc::addPage)).use {
                    it.beginText()
                    it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), size)
                    it.newLineAtOffset(72f, 700f)
                    it.showText(line)
                    it.endText()
                }
            }
            doc.save(file)
        }
        return file
    }

    /** [write] into [file]. */
    fun write(file: File, vararg pages: List<String>): File = file.also { f -> f.outputStream().use { write(it, *pages) } }

    /**
     * [paper] in [ReaderScreen] on a new activity, its controller and workspace built as
     * MainActivity's `newController` builds them; [openSecondary] opens a second pane's paper.
     */
    fun showInReader(
        paper: OpenPaper,
        openSecondary: (OpenPaper, Boolean, Int) -> ReaderController? = { _, _, _ -> null },
    ): Pair<ComponentActivity, ReaderWorkspace> {
        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        val descriptor = ParcelFileDescriptor.open(paper.file, ParcelFileDescriptor.MODE_READ_ONLY)
        val controller = ReaderController(descriptor, paper.file, null, -1, paper, activity.applicationContext, false)
        val workspace = ReaderWorkspace(controller, openSecondary = openSecondary, initialCompactWidth = false)
        activity.setContent { ReaderScreen(workspace, ReaderHost(onSwitchPaper = {}, onBackToLibrary = {})) }
        return activity to workspace
    }

    /**
     * A [GUIDED] paper in [dir], shown in the reader until the guide's offer comes; [sample] papers
     * get no plan prompt. A [frame] drives Compose's test clock while it waits.
     */
    fun showGuided(dir: File, sample: Boolean, frame: (() -> Unit)? = null): Pair<ComponentActivity, ReaderController> {
        val file = write(File(dir, if (sample) "sample.pdf" else "paper.pdf"), *GUIDED)
        val (activity, workspace) = showInReader(OpenPaper(file, documentId = null, filehash = null, title = "Test paper", isSample = sample))
        AppScreens.waitFor(activity, frame) { AppScreens.texts(activity).contains(activity.getString(R.string.reader_guide_offer_title)) }
        return activity to workspace.primary
    }
}
