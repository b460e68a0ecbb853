/*
 * Builds a one-page PDF with PDFBox, adds it to the in-test library server and opens it in
 * MainActivity's reader. It then highlights the page's sentence and checks that the reader's
 * send-notes call leaves a note on the server under that paper containing the highlighted text.
 * Background work is awaited with waitFor, which pumps the Robolectric main looper between checks.
 * The trial starts before sending, and the highlight is added only after the reader has its page
 * and its annotations document.
 */
package com.bradania.zotero.export

import com.bradania.zotero.MainActivity
import com.bradania.zotero.annotations.AnnotationPosition
import com.bradania.zotero.billing.BillingStore
import com.bradania.zotero.reader.OpenPaper
import com.bradania.zotero.sync.PdfDownloads
import com.bradania.zotero.zotero.TestLibrary
import com.bradania.zotero.zotero.ZoteroClient
import java.io.ByteArrayOutputStream
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.apache.pdfbox.pdmodel.PDPageContentStream
import org.apache.pdfbox.pdmodel.font.PDType1Font
import org.apache.pdfbox.pdmodel.font.Standard14Fonts
import org.junit.Rule
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.shadows.ShadowLooper

/** A library paper's notes sent from the reader's menu to the replacement library server. */
@RunWith(RobolectricTestRunner::class)
class NotesToLibraryTest {
    @get:Rule val library = TestLibrary()

    /**
     * Polls up to 1200 times, 25 ms apart (about 30 seconds). It idles the main looper before each
     * check so posted main-thread work can run, and throws "timed out" if the condition never
     * holds.
     */
    private fun waitFor(condition: () -> Boolean) {
        repeat(1200) {
            ShadowLooper.idleMainLooper()
            if (condition()) return
            Thread.sleep(25)
        }
        error("timed out")
    }

    @Test
    fun aPapersNotesGoToTheLibraryAsAChildNote() {
        val server = library.server
        // Draws the text in 12 pt Helvetica at baseline y 700; the highlight box below spans y 698
        // to 712 around that line.
        val pdf = ByteArrayOutputStream().also { out ->
            PDDocument().use { doc ->
                PDPageContentStream(doc, PDPage().also(doc::addPage)).use {
                    it.beginText(); it.setFont(PDType1Font(Standard14Fonts.FontName.HELVETICA), 12f)
                    it.newLineAtOffset(72f, 700f); it.showText("Graphs are everywhere."); it.endText()
                }
                doc.save(out)
            }
        }
        // The returned item key is what the sent note must carry as its parentItem.
        val (item, attachment) = library.addPaper("A paper", pdf.toByteArray())
        val activity = Robolectric.buildActivity(MainActivity::class.java).setup().get()
        // Sending notes is paid: the user starts the trial, as the paywall offers.
        runBlocking { BillingStore.startTrial() }
        // The paper comes down from the library as its list does it, and opens in the reader.
        val client = ZoteroClient(activity)
        // documents(null) must list exactly this one paper, or single() fails the test.
        val fetched = runBlocking { PdfDownloads.fetch(client, activity, client.documents(null).documents.single(), null) }
        val controller = activity.newController(OpenPaper(fetched.file, item, fetched.filehash, "A paper"))!!
        // Annotations are added only once the reader reports its single page and holds a loaded
        // annotations document.
        waitFor { controller.pageCount == 1 && controller.annotations.doc != null }
        runBlocking { controller.annotations.add("highlight", listOf(AnnotationPosition(72.0, 712.0, 200.0, 698.0, 1)), "Graphs are everywhere.", 0, emptyList(), null) }

        // What the reader's "Send notes" menu row calls.
        controller.export.sendNotesToZotero("sent", "failed")
        // The send returns at once, so this polls. It passes when any note in the library has the
        // paper's item as parentItem and includes the highlighted sentence.
        waitFor {
            server.items(TestLibrary.LIBRARY) { it.optString("itemType") == "note" }
                .any { it.optString("parentItem") == item && it.getString("note").contains("Graphs are everywhere.") }
        }
    }
}
