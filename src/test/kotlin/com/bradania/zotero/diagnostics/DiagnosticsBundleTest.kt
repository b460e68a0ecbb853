/*
 * Tests that the diagnostics bundle is a zip holding the report, the current log file, the
 * preferences and logcat, and that sharing it goes out through the app's file provider. The
 * preferences and the log are initialised, and a marker line is recorded, before the bundle is
 * built. Finding that marker in the zipped log shows that the written log file was copied into the
 * bundle. The zip built in the first half is the file shared in the second half.
 */
package com.bradania.zotero.diagnostics

import android.app.Application
import android.content.Intent
import android.net.Uri
import androidx.activity.ComponentActivity
import androidx.test.core.app.ApplicationProvider
import com.bradania.zotero.observability.DiagnosticLog
import com.bradania.zotero.ui.AppPrefs
import com.bradania.zotero.util.shareFiles
import java.util.zip.ZipFile
import kotlinx.coroutines.runBlocking
import org.junit.Assert.assertEquals
import org.junit.Assert.assertTrue
import org.junit.Test
import org.junit.runner.RunWith
import org.robolectric.Robolectric
import org.robolectric.RobolectricTestRunner
import org.robolectric.Shadows.shadowOf
import org.robolectric.annotation.Config

/** The diagnostics bundle: a zip with the report and the log files, shared as a content URI. */
@Config(application = Application::class)
@RunWith(RobolectricTestRunner::class)
class DiagnosticsBundleTest {
    /**
     * A getter, so each use returns the current Robolectric application context.
     */
    private val app: Application get() = ApplicationProvider.getApplicationContext()

    @Test
    fun bundleHoldsTheLogsAndIsSharedThroughTheFileProvider() {
        AppPrefs.init(app)
        DiagnosticLog.init(app)
        DiagnosticLog.record("test", "bundle marker")
        // `build` suspends, so the test blocks on it and receives the written zip file.
        val zip = runBlocking { DiagnosticsBundle(app).build() }

        ZipFile(zip).use { file ->
            val names = file.entries().asSequence().map { it.name }.toList()
            // `containsAll` lets the bundle hold more entries than these four. The log entry is
            // named after the current log file inside "logs/".
            assertTrue(names.containsAll(listOf("report.txt", "logs/${DiagnosticLog.currentFile(DiagnosticLog.dir!!).name}", "preferences.json", "logcat.txt")))
            val log = file.getInputStream(file.getEntry("logs/${DiagnosticLog.currentFile(DiagnosticLog.dir!!).name}")).reader().readText()
            assertTrue(log.contains("bundle marker"))
        }

        val activity = Robolectric.buildActivity(ComponentActivity::class.java).setup().get()
        // The zip goes through the same share helper the app uses, with the zip MIME type.
        shareFiles(activity, listOf(zip), "application/zip")
        val chooser = shadowOf(activity).nextStartedActivity
        assertEquals(Intent.ACTION_CHOOSER, chooser.action)
        // The untyped `getParcelableExtra` overloads are deprecated, hence the suppressions.
        @Suppress("DEPRECATION")
        val send = chooser.getParcelableExtra<Intent>(Intent.EXTRA_INTENT)!!
        @Suppress("DEPRECATION")
        val uri = send.getParcelableExtra<Uri>(Intent.EXTRA_STREAM)!!
        assertEquals("${app.packageName}.fileprovider", uri.authority)
        // Without this read grant, the receiving app could not open the content URI.
        assertTrue(send.flags and Intent.FLAG_GRANT_READ_URI_PERMISSION != 0)
        // getUriForFile throws for a file outside file_paths.xml, so a URI means the provider serves it.
        assertEquals(zip.name, uri.lastPathSegment)
    }
}
