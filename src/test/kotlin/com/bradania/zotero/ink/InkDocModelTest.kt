/*
 * Writes strokes through InkDocModel on a three-page PDF, then reopens fresh models over the same
 * sidecar to check what persisted. It checks strokes per page, colour parsing, point coordinates,
 * the inked page count and erasing. The second test runs InkSyncEngine against a transport whose
 * version changes on every call and checks that nothing is pushed.
 */
package com.bradania.zotero.ink

import android.app.Application
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** Handwriting on a paper's pages through [InkDocModel] over the ink sidecar beside the PDF. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class InkDocModelTest {
    @get:Rule val folder = TemporaryFolder()

    private fun paper(): File = folder.newFile("paper.pdf").also { file ->
        PDDocument().use { doc -> repeat(3) { doc.addPage(PDPage()) }; doc.save(file) }
    }

    /**
     * Each call builds a new model and loads it, so its state comes only from the sidecar file.
     */
    private suspend fun open(pdf: File) = InkDocModel(InkSidecarStore(pdf)).also { it.load() }

    /**
     * The reversed copy gives page index 2 a second, distinct stroke.
     */
    private val line = listOf(InkPoint(10.0, 10.0, 0.0, 0.5), InkPoint(40.0, 30.0, 0.05, 0.7))

    @Test
    fun strokesStayOnTheirPagesAcrossReopeningAndErasing() = runBlocking {
        val pdf = paper()
        val ink = open(pdf)
        val red = ink.addStroke(0, "paper", line, "#ff0000ff", 2.0)!!
        ink.addStroke(2, "paper", line, "#0000ffff", 3.0)
        ink.addStroke(2, "paper", line.reversed(), "#0000ffff", 3.0)

        val reopened = open(pdf)
        // Page indices are 0-based over three pages, giving stroke counts 1, 0 and 2.
        assertEquals(listOf(1, 0, 2), (0..2).map { reopened.pageStrokes(it).size })
        val stroke = reopened.pageStrokes(0).single()
        // "#ff0000ff" reads as #RRGGBBAA and becomes ARGB 0xFFFF0000: the alpha ff moves to the
        // top byte, followed by red ff, green 00 and blue 00.
        assertEquals(red to 0xFFFF0000.toInt(), stroke.id to stroke.colorArgb)
        // The coordinates come back as floats.
        assertEquals(listOf(10f to 10f, 40f to 30f), stroke.points.map { it.x to it.y })
        // Pages 0 and 2 carry ink, so the count is 2.
        assertEquals(2, reopened.inkedPageCount)

        // removeStroke returns the erased stroke, which was on page 0; the next open confirms it
        // is gone from disk.
        assertEquals(0, reopened.removeStroke(red)!!.pageIndex)
        assertEquals(listOf(0, 0, 2), (0..2).map { open(pdf).pageStrokes(it).size })
    }

    @Test
    fun aSyncRoundPushesNothingOverAServerDocItNeverMerged() = runBlocking {
        val pdf = paper()
        val ink = open(pdf)
        ink.addStroke(0, "paper", line, "#ff0000ff", 2.0)
        // Sidecar snapshots: theirs holds only the red stroke, and mine holds both strokes.
        val theirs = InkSidecarStore(pdf).load()
        ink.addStroke(2, "paper", line, "#0000ffff", 3.0)
        val mine = InkSidecarStore(pdf).load()
        // Another device writes between every fetch and push, through the last retry too.
        var version = 0
        val pushed = mutableListOf<String?>()
        val busyServer = object : InkTransport {
            // Every fetch returns theirs under a new version, so the remote appears to change
            // every round.
            override suspend fun fetch() = InkTransport.Remote(theirs, "v${++version}", emptyList())
            override suspend fun push(doc: ByteArray, existing: InkTransport.Remote): String {
                pushed += existing.version
                return "v${++version}"
            }
        }
        // runCatching absorbs a failed sync, so only the recorded pushes are checked.
        runCatching { InkSyncEngine(busyServer, "paper").sync(mine) }
        assertEquals(emptyList<String?>(), pushed)
    }
}
