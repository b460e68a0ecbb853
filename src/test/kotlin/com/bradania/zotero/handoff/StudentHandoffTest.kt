package com.bradania.zotero.handoff

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.AppScreens
import com.bradania.zotero.MainActivity
import com.bradania.zotero.R
import com.bradania.zotero.annotations.AnnotationSidecarStore
import com.bradania.zotero.core.BradaniaCore
import com.bradania.zotero.edition.BradaniaEdition
import com.bradania.zotero.reader.OpenDocumentsSession
import com.bradania.zotero.ui.AppPrefs
import java.io.File
import kotlinx.coroutines.runBlocking
import org.apache.pdfbox.pdmodel.PDDocument
import org.apache.pdfbox.pdmodel.PDPage
import org.json.JSONArray
import org.json.JSONObject
import org.junit.After
import org.junit.Assert.assertArrayEquals
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.BeforeClass
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner

/** A student handoff exported by the Read edition and received, by a VIEW intent to MainActivity, by the Zotero edition. */
@RunWith(RobolectricTestRunner::class)
class StudentHandoffTest {
    companion object {
        /** The receiving edition is the one the application starts as, as a build of it would. */
        @BeforeClass
        @JvmStatic
        fun startAsZotero() {
            BradaniaEdition.overrideForTests = BradaniaEdition.ZOTERO
        }
    }

    private val app: Application = ApplicationProvider.getApplicationContext()

    @After
    fun tearDown() {
        BradaniaEdition.overrideForTests = null
    }

    @Test
    fun anExportedHandoffLandsWithItsNotesInTheOtherEdition() = runBlocking {
        AppPrefs.markOnboardingDone()
        AppPrefs.acceptTerms()
        // The Read edition: one paper in the inbox, with one note on it.
        BradaniaEdition.overrideForTests = BradaniaEdition.READ
        val inbox = File(app.cacheDir, "inbox").apply { mkdirs() }
        val pdf = File(inbox, "coins.pdf")
        PDDocument().use { it.addPage(PDPage()); it.save(pdf) }
        val note = JSONObject().put("kind", "sticky_note").put("actorDisplayName", "S").put("text", "check the p-value")
            .put("positions", JSONArray().put(JSONObject().put("page", 1)
                .put("top_left", JSONObject().put("x", 10.0).put("y", 20.0))
                .put("bottom_right", JSONObject().put("x", 30.0).put("y", 0.0))))
        AnnotationSidecarStore.sidecarFor(pdf)
            .writeBytes(BradaniaCore.annotationsAdd(BradaniaCore.annotationsEmpty("coins"), note.toString().toByteArray()))
        val exported = StudentHandoffAndroid.exportFile(app)!!
        assertEquals(1, exported.papers)
        assertTrue(exported.file.name.endsWith(".rectolyread"))

        // The Zotero edition, on another device: an empty inbox, and the file viewed with the app.
        val paper = pdf.readBytes()
        inbox.deleteRecursively()
        BradaniaEdition.overrideForTests = BradaniaEdition.ZOTERO
        val view = Intent(Intent.ACTION_VIEW).setDataAndType(Uri.fromFile(exported.file), StudentHandoffLayout.MIME_TYPE)
        val activity = Robolectric.buildActivity(MainActivity::class.java, view).setup().get()
        val landed = File(inbox, "coins.pdf")
        AppScreens.waitFor(activity) { StudentHandoffAndroid.center?.outcome != null }
        assertArrayEquals(paper, landed.readBytes())
        val rows = JSONObject(AnnotationSidecarStore.sidecarFor(landed).readText()).getJSONArray("annotations")
        assertEquals("check the p-value", rows.getJSONObject(0).getString("text"))
        assertEquals(StudentHandoffCenter.Outcome(StudentHandoffCenter.Via.FILE, 1, 0), StudentHandoffAndroid.center!!.outcome)
        assertTrue(OpenDocumentsSession.papers.any { it.file == landed })
        // The package opened the library; Back returns home, where the banner tells of the move.
        activity.onBackPressedDispatcher.onBackPressed()
        AppScreens.waitFor(activity) { AppScreens.texts(activity).contains(activity.getString(R.string.handoff_done, 1)) }
    }
}
