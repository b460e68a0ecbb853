package com.bradania.zotero.reader

import android.content.Intent
import android.net.Uri
import android.os.Looper
import androidx.compose.ui.semantics.SemanticsActions
import androidx.compose.ui.semantics.SemanticsNode
import androidx.compose.ui.semantics.SemanticsProperties
import androidx.compose.ui.semantics.getOrNull
import androidx.compose.ui.test.SemanticsMatcher
import androidx.compose.ui.test.hasAnyAncestor
import androidx.compose.ui.test.hasClickAction
import androidx.compose.ui.test.hasContentDescription
import androidx.compose.ui.test.hasText
import androidx.compose.ui.test.isDialog
import androidx.compose.ui.test.junit4.createEmptyComposeRule
import com.bradania.zotero.MainActivity
import com.bradania.zotero.R
import com.bradania.zotero.edition.EditionStrings
import com.bradania.zotero.export.PdfDocumentShadow
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import org.apache.pdfbox.Loader
import org.junit.Assert.assertEquals
import org.junit.Assert.assertFalse
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/**
 * The reader's tool rail customized and the overflow menu's exports, from the app's start on the
 * sample paper (free to annotate and export, so no unlock is needed).
 */
@RunWith(RobolectricTestRunner::class)
// 320dp wide: a compact pane folds the bar's actions, Export among them, into the overflow menu.
@Config(qualifiers = "w320dp-h1000dp")
class ReaderToolbarTest {
    @get:Rule val compose = createEmptyComposeRule()

    private lateinit var activity: MainActivity

    /** Starts the app as a new user, past the onboarding, and opens the sample from home. */
    private fun startOnTheSample() {
        activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Onboarding shows only at the first start in this JVM: skip it where it shows.
        val skip = activity.getString(R.string.onboarding_skip)
        if (compose.onAllNodes(button(skip)).fetchSemanticsNodes().isNotEmpty()) tap(skip)
        tap(activity.getString(EditionStrings.resolve(activity, R.string.home_sample_title)))
        waitForNode(button(activity.getString(R.string.reader_find)))
    }

    /** Polls [condition] on the rule's clock, running what is due on the main looper between looks. */
    private fun waitFor(condition: () -> Boolean) = compose.waitUntil(20_000) {
        shadowOf(Looper.getMainLooper()).idle()
        condition()
    }

    private fun waitForNode(matcher: SemanticsMatcher) = waitFor { compose.onAllNodes(matcher).fetchSemanticsNodes().isNotEmpty() }

    private fun button(label: String) = (hasText(label) or hasContentDescription(label)) and hasClickAction()

    private fun click(node: SemanticsNode) = node.config[SemanticsActions.OnClick].action!!.invoke()

    /** Taps the button or row that reads [label], the last one shown (menus come last). */
    private fun tap(label: String) {
        waitForNode(button(label))
        click(compose.onAllNodes(button(label)).fetchSemanticsNodes().last())
    }

    /** The rail's tools in its order: the described buttons that name a tool, before the top bar's Find. */
    private fun railTools(): List<String> {
        val labels = ReaderTool.entries.map { activity.getString(it.label) }
        return compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
            .mapNotNull { it.config.getOrNull(SemanticsProperties.ContentDescription)?.firstOrNull() }
            .filter { it in labels }
            .dropLast(1)
    }

    /** The move-down button ([control] 1) or switch ([control] 2) on the dialog's row of [tool]. */
    private fun rowControl(tool: ReaderTool, control: Int): SemanticsNode {
        val label = compose.onAllNodes(hasText(activity.getString(tool.label)) and hasAnyAncestor(isDialog()), useUnmergedTree = true)
            .fetchSemanticsNodes().single()
        val row = label.parent!!.children
        return row[row.indexOfFirst { it.id == label.id } + 1 + control]
    }

    @Test
    // The tool rail shows beside the page only on a wide window.
    @Config(qualifiers = "w900dp-h700dp")
    fun customizingTheToolbarReordersAndHidesRailTools() {
        startOnTheSample()
        val before = railTools()
        assertEquals(activity.getString(R.string.reader_find), before.first())
        tap(activity.getString(R.string.library_more))
        tap(activity.getString(R.string.toolbar_customize))
        waitForNode(hasText(activity.getString(R.string.reader_toolbar_customize_title)))
        // Find one slot down, and Sticky switched off.
        val first = AppPrefs.toolbarLayout.order.first()
        click(rowControl(first, 1))
        waitFor { AppPrefs.toolbarLayout.order[1] == first }
        click(rowControl(ReaderTool.STICKY, 2))
        tap(activity.getString(R.string.action_done))
        waitFor { compose.onAllNodes(hasText(activity.getString(R.string.reader_toolbar_customize_title))).fetchSemanticsNodes().isEmpty() }
        val after = railTools()
        assertEquals(listOf(before[1], before[0]), after.take(2))
        assertFalse(after.contains(activity.getString(R.string.reader_sticky)))
        // Saved with the app's settings, as the next start reads them.
        val saved = activity.getSharedPreferences("bradania-prefs", 0)
        assertEquals(first.name, saved.getString("toolbarOrder", null)!!.split(',')[1])
        assertFalse(saved.getStringSet("toolbarEnabled", null)!!.contains(ReaderTool.STICKY.name))
    }

    /** Opens the top bar's overflow menu: the unlabelled button after Find. */
    private fun openOverflow() {
        val buttons = compose.onAllNodes(hasClickAction()).fetchSemanticsNodes()
        val find = buttons.indexOfFirst { hasContentDescription(activity.getString(R.string.reader_find)).matches(it) }
        click(buttons.drop(find + 1).first { it.config.getOrNull(SemanticsProperties.ContentDescription).isNullOrEmpty() })
    }

    /** The exported file behind a shared [uri]: the FileProvider's cache path, under cacheDir. */
    private fun read(uri: Uri) = File(activity.cacheDir, uri.path!!.substringAfter("/cache/")).readBytes()

    @Test
    @Config(shadows = [PdfDocumentShadow::class])
    fun theOverflowsExportSharesThePaperWithItsNotes() {
        startOnTheSample()
        openOverflow()
        tap(activity.getString(R.string.reader_export))
        waitFor { shadowOf(activity).peekNextStartedActivity() != null }
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        assertEquals(Intent.ACTION_SEND_MULTIPLE, send.action)
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        @Suppress("DEPRECATION")
        val files = send.getParcelableArrayListExtra<Uri>(Intent.EXTRA_STREAM)!!
        // The paper with its annotations burned in, all three pages, and the notes beside it.
        val pdf = files.single { it.path!!.endsWith(".pdf") }
        Loader.loadPDF(read(pdf)).use { assertEquals(3, it.numberOfPages) }
        val notes = String(read(files.single { it.path!!.endsWith("-notes.md") }))
        assertTrue(notes, notes.contains("Sample paper"))

        // The figures export of the same menu.
        openOverflow()
        tap(activity.getString(R.string.reader_export_figures))
        waitForNode(hasText(activity.getString(R.string.extract_figures_done_none), substring = true))
    }
}
