/*
 * Creates a one-page PDF in the cache for account 4242 and records it in the sync catalog. It then
 * writes a highlight and an ink stroke into the PDF's sidecars and exports every local paper into
 * a zip. After deleting the sidecars, it imports that zip through the importer's stage, plan and
 * apply steps. The checks cover the export counts, how the plan matches the entry to the cached
 * PDF, and that reloading the sidecars gives back the same highlight and stroke.
 */
package com.bradania.zotero.archive

import android.app.Application
import com.bradania.zotero.annotations.AnnotationDocModel
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.ink.InkDocModel
import com.bradania.zotero.ink.InkPoint
import com.bradania.zotero.ink.InkSidecarStore
import com.bradania.zotero.sync.SyncCatalog
import com.bradania.zotero.zotero.ZoteroClient
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.junit.Assert.assertEquals
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.RobolectricTestRunner
import org.robolectric.RuntimeEnvironment
import org.robolectric.annotation.Config

/** The library archive: every annotated paper of an account packed in one zip, and brought back by the import. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class LibraryArchiveTest {
    @Test
    fun aLibrarysNotesAndInkGoIntoTheArchiveAndComeBack() = runBlocking {
        val context = RuntimeEnvironment.getApplication()
        val client = ZoteroClient(context, "4242")
        // A real PDF is written at the cached path because both sidecar stores work on this file.
        val pdf = client.cachedFilePath("ATT1").also { file ->
            file.parentFile!!.mkdirs()
            PDDocument().use { it.addPage(PDPage()); it.save(file) }
        }
        // This catalog record is the source of the title and item key that the import plan later
        // reports for ATT1.
        SyncCatalog(context, client.userId).record("ATT1", "ITEM1", "", "Graph Networks")
        // The model is loaded before the highlight is added, so it starts from whatever the
        // sidecar holds.
        AnnotationDocModel(AnnotationSidecarStore(pdf)).also { it.load() }
            .add("highlight", listOf(AnnotationPosition(72.0, 700.0, 300.0, 688.0, 1)), "graphs are everywhere", 0, emptyList(), null)
        // One stroke on page index 0, which pageStrokes(0) reads back at the end of the test.
        InkDocModel(InkSidecarStore(pdf)).also { it.load() }
            .addStroke(0, "ITEM1", listOf(InkPoint(1.0, 1.0, 0.0, 0.5), InkPoint(9.0, 9.0, 0.1, 0.5)), "#000000ff", 2.0)

        val exported = LibraryArchiveExporter(context, client).export(ArchiveContent.ANNOTATIONS_AND_INK, ArchiveScope.AllLocal, emptyMap())
        // Exactly one paper is packed and none is skipped for being empty.
        assertEquals(1 to 0, exported.entryCount to exported.skippedEmpty)

        // The sidecars are lost (a new device); the archive brings them back onto the cached paper.
        AnnotationSidecarStore.sidecarFor(pdf).delete()
        InkSidecarStore.sidecarFor(pdf).delete()
        val importer = LibraryArchiveImporter(context, client)
        // The importer reads the zip from its name and bytes, and the plan matches each archived
        // paper to a local PDF.
        val plan = importer.plan(importer.stage(exported.zip.name, exported.zip.readBytes()))
        val entry = plan.entries.single()
        assertEquals(listOf("Graph Networks", "ITEM1", "ATT1"), listOf(entry.title, entry.documentId, entry.archiveFileId))
        assertEquals(pdf, entry.targetPdf)
        // Unmatched and mismatched entries are left out. This entry matched its cached PDF, so it
        // is still applied.
        val report = importer.apply(plan.targets(includeUnmatched = false, includeMismatched = false))
        // One paper was applied, carrying one annotation.
        assertEquals(listOf(1, 1), listOf(report.applied, report.annotations))
        // Fresh models reload from the restored sidecars, so these checks read what the import
        // wrote to disk.
        assertEquals(listOf("graphs are everywhere"), AnnotationDocModel(AnnotationSidecarStore(pdf)).also { it.load() }.highlights.map { it.text })
        assertEquals(1, InkDocModel(InkSidecarStore(pdf)).also { it.load() }.pageStrokes(0).size)
    }
}
