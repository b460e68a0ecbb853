package com.bradania.zotero.reading

import androidx.activity.ComponentActivity
import androidx.compose.ui.geometry.Offset
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.click
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.isPopup
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import androidx.compose.ui.test.onFirst
import androidx.compose.ui.test.performClick
import androidx.compose.ui.test.performTouchInput
import androidx.compose.ui.text.style.TextDecoration
import com.bradania.zotero.AppScreens
import com.bradania.zotero.R
import com.bradania.zotero.TestPapers
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.reader.ReaderController
import com.bradania.zotero.reading.guide.ReadingGuideContext
import java.io.File
import org.apache.pdfbox.pdmodel.PDDestinationNameTreeNode
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDDocumentNameDictionary
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.common.PDRectangle
import org.apache.pdfbox.pdmodel.interactive.action.PDActionGoTo
import org.apache.pdfbox.pdmodel.interactive.annotation.PDAnnotationLink
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDNamedDestination
import org.apache.pdfbox.pdmodel.interactive.documentnavigation.destination.PDPageXYZDestination
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Assert.assertFalse
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config
import org.robolectric.shadows.ShadowLooper

/**
 * Reading mode's ways through a paper, on a free paper the test writes and opens as MainActivity
 * opens one: the outline dialog jumps to a heading, a reading guide landing brings its section
 * into the column, and the PDF's own link in the column's text jumps to the reference it names.
 */
@RunWith(RobolectricTestRunner::class)
@Config(qualifiers = "w900dp-h1200dp")
class ReadingLinksTest {
    @get:Rule
    val folder = TemporaryFolder()

    @get:Rule
    val compose = createEmptyComposeRule()

    private lateinit var activity: ComponentActivity

    /**
     * Four pages as a paper sets them: the abstract first, two pages of methods, the conclusion
     * last, and no outline of its own. A line's mark sets it: `!` the title, `#` a heading, `+` a
     * paragraph's first line, none a paragraph's next line.
     */
    private val pages = listOf(
        listOf("!Attention for Readers", "#Abstract", "+We show that attention alone suffices for translation.", "#1 Introduction", "+Readers weigh every word of a sentence against the others."),
        methods(1..14).let { listOf("#2 Methods") + it },
        methods(15..28),
        listOf(
            "#Conclusion", "+Attention helps readers most of all.",
        ),
        listOf("#References", "+[1] Writer, A. Attention for readers. Journal of Pages, 12:1-9, 2019."),
    )

    /** The abstract's one line, which a hyperref-style link sends to the reference entry. */
    private val linked = "We show that attention alone suffices for translation."

    /** Paragraphs of three lines each, one a step of [steps]. */
    private fun methods(steps: IntRange) = steps.flatMap { step ->
        listOf(
            "+In step $step we trained the model on pairs of sentences for many days and nights,",
            "then we measured how well it translated the held out sentences of that step",
            "and kept the best of its checkpoints for the next step of the schedule.",
        )
    }

    /** Opens the free paper in the reader and switches it to reading mode. */
    private fun open(): ReaderController {
        val file = File(folder.root, "sample.pdf")
        PDDocument().use { doc ->
            pages.forEach { lines ->
                val page = PDPage().also(doc::addPage)
                PDPageContentStream(doc, page).use {
                    var y = 740f
                    lines.forEach { line ->
                        val mark = line.first()
                        val (font, size, above) = when (mark) {
                            '!' -> Triple(Standard14Fonts.FontName.TIMES_BOLD, 18f, 20f)
                            '#' -> Triple(Standard14Fonts.FontName.TIMES_BOLD, 12f, 30f)
                            '+' -> Triple(Standard14Fonts.FontName.TIMES_ROMAN, 10f, 20f)
                            else -> Triple(Standard14Fonts.FontName.TIMES_ROMAN, 10f, 12f)
                        }
                        y -= above
                        it.beginText()
                        it.setFont(PDType1Font(font), size)
                        it.newLineAtOffset(if (mark == '!') 200f else 72f, y)
                        it.showText(line.trimStart('!', '#', '+'))
                        it.endText()
                    }
                }
            }
            // hyperref's kind of link: a rectangle over the abstract's line, going to a named
            // destination just above the entry on the last page.
            val entry = PDPageXYZDestination().also { it.page = doc.getPage(pages.size - 1); it.left = 72; it.top = 700 }
            val width = PDType1Font(Standard14Fonts.FontName.TIMES_ROMAN).getStringWidth(linked) / 100f
            doc.getPage(0).annotations.add(
                PDAnnotationLink().also {
                    it.rectangle = PDRectangle(70f, 667f, width + 6f, 12f)
                    it.action = PDActionGoTo().also { go -> go.destination = PDNamedDestination("cite.ref1") }
                },
            )
            val names = PDDestinationNameTreeNode().also { it.names = mapOf("cite.ref1" to entry) }
            doc.documentCatalog.names = PDDocumentNameDictionary(doc.documentCatalog).also { it.dests = names }
            doc.save(file)
        }
        val (shown, workspace) = TestPapers.showInReader(OpenPaper(file, documentId = null, filehash = null, title = "Test paper", isSample = true))
        activity = shown
        val controller = workspace.primary
        waitFor { controller.pageCount == pages.size }
        read(controller)
        return controller
    }

    /** Switches to reading mode, tapping the switch only while it shows, and waits for the column. */
    private fun read(controller: ReaderController) {
        val switch = activity.getString(R.string.reader_reading_mode)
        waitFor { controller.readingMode || describedButton(switch) != null }
        if (!controller.readingMode) tap(describedButton(switch)!!)
        waitFor { shows(linked) }
    }

    private fun waitFor(condition: () -> Boolean) = AppScreens.waitFor(activity, compose.mainClock::advanceTimeByFrame, condition)

    private fun nodes(): List<SemanticsNode> {
        val all = mutableListOf<SemanticsNode>()
        fun walk(node: SemanticsNode) {
            all += node
            node.children.forEach(::walk)
        }
        AppScreens.roots(activity).forEach { walk(it.semanticsOwner.unmergedRootSemanticsNode) }
        return all
    }

    private fun shows(text: String) = AppScreens.texts(activity).any { text in it }

    /** The first button whose icon is described as [label], if the screen shows one. */
    private fun describedButton(label: String): SemanticsNode? {
        fun described(node: SemanticsNode): Boolean =
            node.config.getOrNull(SemanticsProperties.ContentDescription).orEmpty().contains(label) ||
                node.children.any(::described)
        return nodes().firstOrNull { it.config.getOrNull(SemanticsActions.OnClick) != null && described(it) }
    }

    private fun tap(node: SemanticsNode) {
        node.config[SemanticsActions.OnClick].action!!.invoke()
        ShadowLooper.idleMainLooper()
    }

    /** Whether any window, dialogs and popups included, shows a node [matcher] finds. */
    private fun shown(matcher: SemanticsMatcher) = compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty()

    /** Taps the clickable node that shows [text] in a dialog or menu, once one shows it. */
    private fun tapInDialog(text: String) {
        val target = hasText(text) and hasClickAction() and hasAnyAncestor(isDialog() or isPopup())
        waitFor { shown(target) }
        compose.onAllNodes(target).onFirst().performClick()
    }

    @Test
    fun theOutlineDialogListsTheHeadingsItEstimatesAndJumpsToOne() {
        open()
        assertFalse(shows("Attention helps readers most"))
        tap(describedButton(activity.getString(R.string.reading_more))!!)
        tapInDialog(activity.getString(R.string.sidebar_outline))
        // The paper has no outline of its own, so its headings stand in, marked as estimated.
        waitFor { shown(hasText(activity.getString(R.string.sidebar_outline_estimated))) }
        tapInDialog("Conclusion")
        waitFor { shows("Attention helps readers most") }
    }

    @Test
    fun aGuideLandingInReadingModeBringsItsSectionIntoTheColumn() {
        val controller = open()
        assertFalse(shows("Attention helps readers most"))
        // The landing the guide's section button hands on: the heading's page and words.
        controller.landOnGuide(ReadingGuideContext.Landing(page = 3, quote = "Conclusion"))
        waitFor { shows("Attention helps readers most") }
    }

    @Test
    fun aPdfLinkInTheColumnJumpsToTheReferenceEntry() {
        open()
        assertFalse(shows("Journal of Pages"))
        // The column underlines the line once the document's links are bound to its text.
        val text = hasText(linked, substring = true)
        waitFor {
            compose.onAllNodes(text).fetchSemanticsNodes().any { node ->
                node.config.getOrNull(SemanticsProperties.Text).orEmpty()
                    .any { it.spanStyles.any { span -> span.item.textDecoration == TextDecoration.Underline } }
            }
        }
        // The line's first letters: legacy graphics measures no real glyph widths, so a tap at the
        // text's middle may land past its last character.
        compose.onAllNodes(text).onFirst().performTouchInput { click(Offset(2f, height / 2f)) }
        waitFor { shows("Journal of Pages") }
    }
}
