/*
 * Tests the Markdown notes folder against a temporary directory swapped in through
 * `NotesFolder.setForTests`, and resets it after each test. Annotations are added through an
 * `AnnotationDocModel` backed by a sidecar next to a blank PDF, and its highlights are passed to
 * `NotesFolder.write`. Repeated writes must refresh the generated region of the note, keep the
 * user's appended text, and report UNCHANGED when nothing new has been added. The backfill test
 * calls `NotesFolderBackfill.run` with a library that lists the PDF. It expects a note containing
 * the annotation, and a call to the final callback.
 */
package com.bradania.zotero.export

import android.app.Application
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.cite.CatalogBibFacts
import com.bradania.zotero.cite.CitedPaper
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.After
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Rule
import org.junit.Test
import org.junit.rules.TemporaryFolder
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.annotation.Config

/** The notes folder: one Markdown note per annotated paper, kept in step with its annotations ([NotesFolder], [NotesFolderBackfill]). */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class NotesFolderTest {
    @get:Rule val folder = TemporaryFolder()

    /**
     * Clears the folder override so that a later test does not write into a deleted temporary
     * folder.
     */
    @After fun off() = NotesFolder.setForTests(null)

    /**
     * A one-page blank PDF named ATT1.pdf. The annotations live in the sidecar store, not in the
     * PDF itself.
     */
    private fun paper(dir: File): File = File(dir, "ATT1.pdf").also { file -> PDDocument().use { it.addPage(PDPage()); it.save(file) } }

    @Test
    fun aPapersNoteFollowsItsAnnotationsAndKeepsTheUsersOwnText() = runBlocking {
        val notes = folder.newFolder("notes")
        NotesFolder.setForTests({ FileFolderDisk(notes) })
        val pdf = paper(folder.newFolder("papers"))
        // The model is loaded before anything is added, so the adds extend the stored state.
        val model = AnnotationDocModel(AnnotationSidecarStore(pdf)).also { it.load() }
        // A highlight on page 1 whose box runs from y 700 down to 688.
        model.add("highlight", listOf(AnnotationPosition(72.0, 700.0, 300.0, 688.0, 1)), "graphs are everywhere", 0, emptyList(), null)
        val paper = CitedPaper("ITEM1", "Graph Networks", "ATT1", metadata = CatalogBibFacts(listOf("Ada Lovelace"), 2021, null, null, null))

        // Zotero is not asked, so the write depends only on the local folder.
        assertEquals(NotesFolder.Outcome.WRITTEN, NotesFolder.write(paper, model.highlights, hint = "kept by Bradania", askZotero = false))
        val note = notes.listFiles()!!.single()
        assertTrue(note.readText().contains("graphs are everywhere"))
        // The status names the note file that was just written.
        assertEquals(NotesFolder.Status.Written(note.name), NotesFolder.status)

        // The user's own lines outside the region stay; the region follows the new highlight.
        note.appendText("\nMy own thoughts.\n")
        model.add("underline", listOf(AnnotationPosition(72.0, 600.0, 300.0, 588.0, 1)), "a second claim", 0, emptyList(), null)
        assertEquals(NotesFolder.Outcome.WRITTEN, NotesFolder.write(paper, model.highlights, hint = "kept by Bradania", askZotero = false))
        val text = notes.listFiles()!!.single().readText()
        assertTrue(text, text.contains("a second claim") && text.contains("My own thoughts."))
        // A third write with the same annotations must leave the file alone and report UNCHANGED.
        assertEquals(NotesFolder.Outcome.UNCHANGED, NotesFolder.write(paper, model.highlights, hint = "kept by Bradania", askZotero = false))
    }

    @Test
    fun theBackfillGivesAnAnnotatedPaperItsNote() = runBlocking {
        val notes = folder.newFolder("notes")
        NotesFolder.setForTests({ FileFolderDisk(notes) })
        // The PDF sits in a "cache" folder, and the backfill reaches it only through the library's
        // file-listing callback.
        val pdf = paper(folder.newFolder("cache"))
        AnnotationDocModel(AnnotationSidecarStore(pdf)).also { it.load() }
            .add("sticky_note", listOf(AnnotationPosition(400.0, 500.0, 420.0, 480.0, 1)), "ask the authors", 0, emptyList(), null)
        var pushed = false
        // The library's file lambda returns the one annotated PDF. The last lambda records that it
        // was called.
        NotesFolderBackfill.run(NotesFolderBackfill.Library("anonymous", emptyList(), null, { listOf(pdf) }, null, { pushed = true }), "kept by Bradania")
        assertTrue(notes.listFiles()!!.single().readText().contains("ask the authors"))
        assertTrue(pushed)
    }
}
