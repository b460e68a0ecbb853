/*
 * Tests AnnotationDocModel over an AnnotationSidecarStore for a temporary two-page PDF. Marks are
 * added through one model, and a second model loaded over the same file reads them back, which
 * shows each change reaching the sidecar. The second test reverts to snapshots of the model's doc
 * for undo and redo, then deletes a note and restores it from its history entry.
 */
package com.bradania.zotero.annotations

import android.app.Application
import android.graphics.RectF
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** A paper's annotations through its [AnnotationDocModel] over the sidecar beside the PDF, as the reader keeps them. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class AnnotationDocModelTest {
    @get:Rule val folder = TemporaryFolder()

    /** A two-page PDF made for the test. */
    private fun paper(): File = folder.newFile("paper.pdf").also { file ->
        PDDocument().use { doc -> repeat(2) { doc.addPage(PDPage()) }; doc.save(file) }
    }

    /**
     * Each call builds a fresh model and loads it before returning, so a reopened model reads what
     * is on disk, not the first model's memory.
     */
    private suspend fun open(pdf: File) = AnnotationDocModel(AnnotationSidecarStore(pdf)).also { it.load() }

    /**
     * One position 228 wide and 12 high hanging below top; positions count pages from 1, so at(1,
     * 600.0) gives (72, 600, 300, 588, 2).
     */
    private fun at(pageIndex: Int, top: Double) = listOf(AnnotationPosition(72.0, top, 300.0, top - 12, pageIndex + 1))

    @Test
    fun everyKindOfMarkIsThereAfterReopening() = runBlocking {
        val pdf = paper()
        val model = open(pdf)
        model.add("highlight", at(0, 700.0), "graphs are everywhere", 0, listOf(RectF(72f, 700f, 300f, 688f)), null)
        model.add("underline", at(0, 650.0), "a claim", 0, emptyList(), Triple(255, 0, 0))
        model.add("image", at(1, 600.0), "", 1, emptyList(), null)
        model.add("sticky_note", at(1, 500.0), "check this", 1, emptyList(), null)
        model.add("text", at(1, 400.0), "typed on the page", 1, emptyList(), null, fontSize = 12.0)

        val reopened = open(pdf)
        // Reopened marks keep the order they were added in, with their page indexes.
        assertEquals(
            listOf("highlight" to 0, "underline" to 0, "image" to 1, "sticky_note" to 1, "text" to 1),
            reopened.highlights.map { it.kind to it.pageIndex },
        )
        assertEquals("graphs are everywhere", reopened.highlights[0].text)
        // The RGB triple (255, 0, 0) given to the underline comes back as the opaque ARGB int
        // 0xFFFF0000.
        assertEquals(0xFFFF0000.toInt(), reopened.highlights[1].colorArgb)
        // Only the text mark was given a font size, and it survives the reload.
        assertEquals(12.0, reopened.highlights[4].fontSize)
        // Each one waits to be sent to the library.
        assertEquals(5, reopened.pendingPushCount)
    }

    @Test
    fun undoRedoAndRestoringFromHistory() = runBlocking {
        val pdf = paper()
        val model = open(pdf)
        model.add("sticky_note", at(0, 500.0), "first words", 0, emptyList(), null)
        val id = model.highlights.single().id
        // The doc is captured before and after the edit so revert can go either way.
        val before = model.doc!!
        model.updateText(id, "second words")
        val after = model.doc!!

        // Undo and redo revert to the snapshots taken around the edit.
        assertTrue(model.revert(before, "undo"))
        // Reopening shows the reverted state was saved, not just held in the model.
        assertEquals("first words", open(pdf).highlights.single().text)
        assertTrue(model.revert(after, "redo"))
        assertEquals("second words", open(pdf).highlights.single().text)

        // A deleted note comes back from its history entry.
        model.delete(id)
        assertEquals(emptyList<StoredHighlight>(), model.highlights)
        // The deletion is the newest history entry and is marked restorable.
        val deleted = model.history.last()
        assertEquals("deleted" to true, deleted.action to deleted.restorable)
        model.restoreFromHistory(deleted.id)
        // The note comes back with the text it had when deleted, not its first text.
        assertEquals(listOf("second words"), open(pdf).highlights.map { it.text })
    }
}
